package com.ralrono.rest.webtool.tool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.info.InfoEndpoint;
import org.springframework.stereotype.Service;

/**
 * Class instance of that contains reference to InfoEndpoint that can be used in console tool
 *
 */
@Service
public class InfoEndPointReference {

    /**
     * Static so that code outside Spring can reach it. It stays null until Spring constructs this
     * bean.
     */
    private static InfoEndpoint infoEndpoint;

    @Autowired
    public InfoEndPointReference(InfoEndpoint infoEndpoint) {
        InfoEndPointReference.infoEndpoint = infoEndpoint;
    }

    public static InfoEndpoint getInfoEndPoint(){
        return infoEndpoint;
    }

}
