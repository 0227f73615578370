/*
 * Holds display settings for one named field across three views: a table (width, frozen, visible,
 * index, sort), an info view and an edit view, each of the last two with its own index, visibility
 * and group name, plus a filterable flag. Every setter stores its value as given, with no checks.
 * equals and hashCode look only at name, frozen and width, while compareTo orders profiles by
 * index alone, so sorting a list of profiles arranges them by table position.
 */
package com.ralrono.rest.data.table;

public class FieldProfile implements Comparable<FieldProfile>{
    private String name;
    private boolean frozen;
    private int width;
    /**
     * Defaults to true, as do visibleInfo and visibleEdit, so a new profile is shown in every view
     * until a setter hides it.
     */
    private boolean visible = true;
    /**
     * This is the only field compareTo reads, and it starts at 0, so profiles that were never
     * given an index all compare as equal.
     */
    private transient int index = 0;

    /**
     * Both sort fields are kept exactly as set; sortDir is free text and stays null until
     * setSortDir is called.
     */
    private int sortIndex = 0;
    private String sortDir;

    // info
    private int indexInfo = 0;
    private boolean visibleInfo = true;
    private String infoGroup;

    private int indexEdit = 0;
    private boolean visibleEdit = true;
    private String  editGroup;

    private boolean isFilterableProperty = false;

    public FieldProfile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndexInfo() {
        return indexInfo;
    }

    public void setIndexInfo(int indexInfo) {
        this.indexInfo = indexInfo;
    }

    public boolean isVisibleInfo() {
        return visibleInfo;
    }

    public void setVisibleInfo(boolean visibleInfo) {
        this.visibleInfo = visibleInfo;
    }

    public int getIndexEdit() {
        return indexEdit;
    }

    public void setIndexEdit(int indexEdit) {
        this.indexEdit = indexEdit;
    }

    public boolean isVisibleEdit() {
        return visibleEdit;
    }

    public void setVisibleEdit(boolean visibleEdit) {
        this.visibleEdit = visibleEdit;
    }

    public String getInfoGroup() {
        return infoGroup;
    }

    public void setInfoGroup(String infoGroup) {
        this.infoGroup = infoGroup;
    }

    public String getEditGroup() {
        return editGroup;
    }

    public void setEditGroup(String editGroup) {
        this.editGroup = editGroup;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getSortDir() {
        return sortDir;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public boolean isFilterableProperty() {
        return isFilterableProperty;
    }

    public void setFilterableProperty(boolean filterableProperty) {
        isFilterableProperty = filterableProperty;
    }

    /**
     * Mixes frozen, name and width, the same three fields equals compares, so equal profiles
     * always hash alike; frozen adds 1231 or 1237 and a null name adds 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Worked example with name null, frozen false and width 100: 31*1+1237=1268, then
        // 31*1268+0=39308, then 31*39308+100=1218648.
        result = prime * result + (frozen ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + width;
        return result;
    }

    /**
     * Index, visibility, sort, group and filter settings are not compared, so two profiles that
     * differ only in those are still equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        FieldProfile other = (FieldProfile) obj;
        if (frozen != other.frozen)
            return false;
        // A null name matches only another null name, which avoids calling equals on null.
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name)) {
            return false;
        }

        if (width != other.width)
            return false;

        return true;
    }

    /**
     * Returns 0 for the same instance or for equal indexes, so compareTo can return 0 for profiles
     * that equals treats as different.
     */
    @Override
    public int compareTo(FieldProfile o) {
        if(this == o){
            return 0;
        }

        // A null argument gives -1 instead of an exception.
        if(o==null){
            return -1;
        }

        // Worked example: index 2 against index 5 gives -1, index 5 against index 2 gives 1, and 3
        // against 3 gives 0.
        return (this.index == o.index) ? 0 : (this.index > o.index) ? 1 : -1;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Prints name, the table, info and edit settings and the filter flag; sortIndex, sortDir and
     * both group names are left out.
     */
    @Override
    public String toString() {
        return "FieldProfile{" +
                "name='" + name + '\'' +
                ", frozen=" + frozen +
                ", width=" + width +
                ", visible=" + visible +
                ", index=" + index +
                ", indexInfo=" + indexInfo +
                ", visibleInfo=" + visibleInfo +
                ", indexEdit=" + indexEdit +
                ", visibleEdit=" + visibleEdit +
                ", filterableProperty=" + isFilterableProperty() +
                '}';
    }
}
