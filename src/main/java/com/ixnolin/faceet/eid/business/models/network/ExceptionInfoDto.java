/*
 * Mutable description of an error: a code, a type, an exception name, a message and a free-form
 * parameter map. Having a no-argument constructor and setters, it is filled field by field. Any
 * getter whose setter never ran returns null.
 */
package com.ixnolin.faceet.eid.business.models.network;

import java.util.Map;

public final class ExceptionInfoDto {

    private String errorCode;
    /**
     * Values are typed Object, so readers must cast them. The getter returns the stored map
     * itself, not a copy.
     */
    private Map<String, Object> errorParam;
    private String errorType;
    private String exceptionName;
    private String message;

    public String getErrorCode() {
        return errorCode;
    }

    public Map<String, Object> getErrorParam() {
        return errorParam;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public String getMessage() {
        return message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorParam(Map<String, Object> errorParam) {
        this.errorParam = errorParam;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
