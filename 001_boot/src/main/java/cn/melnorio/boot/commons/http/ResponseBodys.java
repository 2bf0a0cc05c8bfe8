/*
 * Paged list reply holding a status code, a row list with a total count, and a message. It starts
 * as success with total 0 and an empty list. Factories or setters then switch the status, fill the
 * rows or set the count, and addData and addAllData append to whatever list is current.
 */
package cn.melnorio.boot.commons.http;

import cn.melnorio.boot.commons.enums.ApiStatus;

import java.util.ArrayList;
import java.util.List;

public class ResponseBodys<T> {
    private String status = ApiStatus.SUCCESS.code;
    private Integer total = 0;
    private List<T> rows = new ArrayList<T>();
    private String message;

    public void setResponseSuccess() {
        this.status = ApiStatus.SUCCESS.code;
    }

    public void setResponseFail() {
        this.status = ApiStatus.FAILURE.code;
    }

    /**
     * Null items are skipped, so this method never adds a null to rows.
     */
    public void addData(T t) {
        if (t != null) {
            this.rows.add(t);
        }
    }

    public void addAllData(List<T> list) {
        if (list != null) {
            this.rows.addAll(list);
        }
    }

    public static <T> ResponseBodys<T> newResponseBody() {
        return new ResponseBodys<T>();
    }

    public static <T> ResponseBodys<T> fail(String message) {
        ResponseBodys<T> result = new ResponseBodys<T>();
        result.setMessage(message);
        result.setResponseFail();
        return result;
    }

    public static <T> ResponseBodys<T> success(String message) {
        ResponseBodys<T> result = new ResponseBodys<T>();
        result.setMessage(message);
        result.setResponseSuccess();
        return result;
    }

    /**
     * Rows and total are stored as given, not derived: a null list leaves rows null, and a total
     * that differs from the list size is kept.
     */
    public static <T> ResponseBodys<T> success(List<T> dataList, Integer totalCount) {
        ResponseBodys<T> result = new ResponseBodys<T>();
        result.setResponseSuccess();
        result.setTotal(totalCount);
        result.setRows(dataList);
        return result;
    }

    public String getStatus() {
        return status;
    }

    public Integer getTotal() {
        return total;
    }

    public List<T> getRows() {
        return rows;
    }

    public String getMessage() {
        return message;
    }

    public void setTotal(final Integer total) {
        this.total = total;
    }

    public void setRows(final List<T> rows) {
        this.rows = rows;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
