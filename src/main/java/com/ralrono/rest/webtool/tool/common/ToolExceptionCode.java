/*
 * Tool error codes, where each code string is the constant's name, such as NS_03.
 */
package com.ralrono.rest.webtool.tool.common;

import com.ralrono.rest.exception.WhereoilException;

public enum ToolExceptionCode implements WhereoilException.HasCode {
    NS_01,
    NS_02,
    NS_03,
    NS_04,
    NS_05
    ;
    
    @Override
    public String getCode() {
        return this.name();
    }
    
}
