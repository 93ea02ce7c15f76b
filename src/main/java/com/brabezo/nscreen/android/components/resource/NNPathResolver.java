/*
 * A new resolver is typed Uri with a null value. Each setPath overload stores the value and sets
 * the matching type. The getters cast without checking the type, so reading the wrong kind throws
 * ClassCastException; for example, calling getPathByUri() after setPath(5) throws.
 */
package com.brabezo.nscreen.android.components.resource;

import android.net.Uri;

/**
 * 리소스 경로를 Resource Id, 전체 경로 문자열, Uri 중 하나의 형태로 보관합니다.
 */
public class NNPathResolver {

    public enum Type {
        Resource,
        FullPath,
        Uri,
    }
    
    Type type = Type.Uri;
    Object value = null;

    private void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setPath(int id) {
        value = id;
        setType(Type.Resource);
    }

    public void setPath(String value) {
        this.value = value;
        setType(Type.FullPath);
    }

    public void setPath(Uri value) {
        this.value = value;
        setType(Type.Uri);
    }

    public Integer getPathByResourceId() {
        return (Integer) value;
    }

    public String getPathByFullPath() {
        return (String) value;
    }

    public Uri getPathByUri() {
        return (Uri) value;
    }
}
