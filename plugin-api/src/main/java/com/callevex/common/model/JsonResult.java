package com.callevex.common.model;

/**
 * 统一返回结果
 */
public class JsonResult<T> {

  /** 是否成功 */
  private boolean success;
  /** 消息 */
  private String msg;
  /** 数据 */
  private T data;

  public static <T> JsonResult<T> OK() {
    return OK("操作成功");
  }

  public static <T> JsonResult<T> OK(String msg) {
    JsonResult<T> result = new JsonResult<>();
    result.setSuccess(true);
    result.setMsg(msg);
    return result;
  }

  public static <T> JsonResult<T> ERROR(String msg) {
    JsonResult<T> result = new JsonResult<>();
    result.setSuccess(false);
    result.setMsg(msg);
    return result;
  }

  @SuppressWarnings("unchecked")
  public JsonResult<T> data(Object data) {
    this.data = (T) data;
    return this;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getMsg() {
    return msg;
  }

  public T getData() {
    return data;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public void setData(T data) {
    this.data = data;
  }
}
