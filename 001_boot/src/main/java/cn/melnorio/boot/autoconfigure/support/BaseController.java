/*
 * Base class for web controllers that wraps bean validation, paging conversion, binding-error
 * formatting and JSON map responses. Validation goes to Validations. Each convertResponseBody
 * overload marks the ResponseBodys as successful and then copies the total and rows out of a
 * Pagination. One overload keeps the rows as they are, one maps each row through a callback, and
 * one copies each row into a target class. The render family builds a HashMap body and always
 * sends it with HTTP 200, so success or failure is carried only by the "status" entry.
 */
package cn.melnorio.boot.autoconfigure.support;

import cn.melnorio.boot.autoconfigure.webmvc.validate.ValidationResult;
import cn.melnorio.boot.autoconfigure.webmvc.validate.Validations;
import cn.melnorio.boot.commons.enums.ApiStatus;
import cn.melnorio.boot.commons.http.ResponseBodys;
import cn.melnorio.boot.commons.reflect.BeanUtils;
import cn.melnorio.boot.commons.string.StringUtils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

public class BaseController {

  private static final Logger log = LoggerFactory.getLogger(BaseController.class);

  /**
   * 实体校验
   *
   * @param t
   * @param <T>
   * @return
   */
  protected <T> ValidationResult validate(T t) {
    return Validations.validate(t);
  }

  /**
   * 实体校验
   *
   * @param t
   * @param <T>
   * @return
   */
  protected <T> String validateHasError(T t) {
    ValidationResult result = Validations.validate(t);
    // Returns null, not an empty string, when there are no errors, so callers must test for null.
    return result.hasErrors() ? result.getErrorMsg() : null;
  }

  /**
   * 基本分页转换
   *
   * @param pagination
   * @param <T>
   * @return
   */
  protected <T> ResponseBodys<T> convertResponseBody(Pagination<T> pagination) {
    ResponseBodys<T> respBody = ResponseBodys.newResponseBody();
    // Success is set before the null check, so a null pagination still yields a successful body,
    // with no total and no data.
    respBody.setResponseSuccess();
    if (pagination == null) {
      return respBody;
    }
    respBody.setTotal(Long.valueOf(pagination.getTotalCount()));
    respBody.addAllData(pagination.getDataList());
    return respBody;
  }

  /**
   * Per-row mapping callback for the two-argument convertResponseBody; it has a single method, so
   * a lambda can be passed.
   */
  protected interface Convertable<SRC, DEST> {

    DEST convert(SRC src);
  }

  /**
   * 回调转换 分页中数据集合的泛型改变
   *
   * @param pagination
   * @param callback
   * @param <SRC>
   * @param <DEST>
   * @return
   */
  protected <SRC, DEST> ResponseBodys<DEST> convertResponseBody(Pagination<SRC> pagination,
      Convertable<SRC, DEST> callback) {
    ResponseBodys<DEST> respBody = ResponseBodys.newResponseBody();
    respBody.setResponseSuccess();
    if (pagination == null) {
      return respBody;
    }
    respBody.setTotal(Long.valueOf(pagination.getTotalCount()));
    List<SRC> srcList = pagination.getDataList();
    // An empty row list returns a body that has its total set but no data, and the callback is
    // never called.
    if (CollectionUtils.isEmpty(srcList)) {
      return respBody;
    }
    List<DEST> dataList = new ArrayList<>();
    for (SRC src : srcList) {
      // The callback runs once per row in source order, and whatever it returns goes into the list
      // unchanged.
      dataList.add(callback.convert(src));
    }
    respBody.addAllData(dataList);
    return respBody;
  }

  /**
   * 类型转换
   *
   * @param pagination
   * @param dest
   * @param <T>
   * @return
   */
  protected <T> ResponseBodys<T> convertResponseBody(Pagination<?> pagination, Class<T> dest) {
    ResponseBodys<T> respBody = ResponseBodys.newResponseBody();
    respBody.setResponseSuccess();
    if (pagination == null) {
      return respBody;
    }
    respBody.setTotal(Long.valueOf(pagination.getTotalCount()));
    List<?> dataList = pagination.getDataList();
    if (CollectionUtils.isEmpty(dataList)) {
      return respBody;
    }
    for (Object obj : dataList) {
      // Each row and the target class go to BeanUtils.copy, and the results are added one at a
      // time in source order.
      respBody.addData(BeanUtils.copy(obj, dest));
    }
    return respBody;
  }

  /**
   * 将绑定结果convert到Map
   *
   * @param result
   * @return
   */
  protected LinkedHashMap<String, String> bindingResult2Map(BindingResult result) {
    LinkedHashMap<String, String> convertResult = Maps.newLinkedHashMap();
    List<FieldError> fieldErrors = result.getFieldErrors();
    // Only field errors are read; global object errors from the BindingResult are not included.
    if (CollectionUtils.isEmpty(fieldErrors)) {
      return convertResult;
    }
    for (FieldError error : fieldErrors) {
      // A field with two errors keeps its first position in the map but holds the later message,
      // because put overwrites the value.
      convertResult.put(error.getField(), error.getDefaultMessage());
    }
    return convertResult;
  }

  /**
   * 将绑定结果字符串
   *
   * @param result
   * @return
   */
  protected String bindResult2String(BindingResult result) {
    LinkedHashMap<String, String> bindingResultMap = bindingResult2Map(result);
    // With no field errors the result is an empty string rather than null.
    if (bindingResultMap == null || bindingResultMap.isEmpty()) {
      return "";
    }
    int index = 1;
    StringBuffer buffer = new StringBuffer();
    for (Map.Entry<String, String> entry : bindingResultMap.entrySet()) {
      // Field names are dropped and each message is numbered; messages "a" and "b" become "1. a 2.
      // b ", including the trailing space.
      buffer.append(index).append(". ").append(entry.getValue()).append(" ");
      index++;
    }
    return buffer.toString();
  }

  /**
   * 输出json
   *
   * @param status
   * @param msg
   * @param data
   * @param pagination
   * @return
   */
  private ResponseEntity<Map<String, Object>> render(final String status, final String msg,
      final Object data, final Pagination<?> pagination) {
    // An anonymous HashMap subclass with an instance initializer reads the final parameters.
    // serialVersionUID is declared because HashMap is Serializable.
    return ResponseEntity.ok(new HashMap<String, Object>() {
      private static final long serialVersionUID = 1L;

      {
        // A blank status or message is left out of the map entirely, not stored as null.
        if (StringUtils.isNotBlank(status)) {
          put("status", status);
        }
        if (StringUtils.isNotBlank(msg)) {
          put("message", msg);
        }
        if (data != null) {
          put("data", data);
        }
        if (pagination != null) {
          // "total" and "rows" are added together, and only when a pagination is given.
          put("total", pagination.getTotalCount());
          put("rows", pagination.getDataList());
        }
      }
    });
  }

  protected ResponseEntity<Map<String, Object>> render(String status, String msg, Object data) {
    return this.render(status, msg, data, null);
  }

  protected ResponseEntity<Map<String, Object>> fail(String message) {
    // A failure body holds only "status" and "message"; a blank message leaves just "status".
    return this.render(ApiStatus.FAILURE.code, message, null, null);
  }

  protected ResponseEntity<Map<String, Object>> success(String message, Object data) {
    return this.render(ApiStatus.SUCCESS.code, message, data, null);
  }

  protected ResponseEntity<Map<String, Object>> success(String message) {
    return this.render(ApiStatus.SUCCESS.code, message, null, null);
  }

  protected ResponseEntity<Map<String, Object>> pagination(Pagination<?> pagination) {
    // A paged body always has the message "success" and no "data" entry.
    return this.render(ApiStatus.SUCCESS.code, "success", null, pagination);
  }
}
