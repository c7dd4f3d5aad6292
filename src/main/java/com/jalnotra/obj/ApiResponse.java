/*
 * Serializable record of a response's numeric result, status, code, count and total plus a
 * message, with a getter for every field except result. Setters store their argument as given;
 * setFlag, setNote and setMsg accept a value and change nothing.
 */
package com.jalnotra.obj;

import java.io.Serializable;

public final class ApiResponse implements Serializable{
    /**
     * Every int field defaults to 0, so a field never set reads the same as one explicitly set to
     * 0; message defaults to null.
     */
    private int result = 0;
    private String message = null;
    private int status = 0;
    private int code = 0;
    private int count = 0;
    private int total = 0;

    public final int getTotal() {
        return this.total;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final int getCode() {
        return this.code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setFlag(int flag) {
        // Value is not stored.
    }

    public final void setNote(String note) {
        // Value is not stored.
    }

    public final void setMsg(String msg) {
        // Value is not stored.
    }

    public final void setResult(int result) {
        this.result = result;
    }
}
