package cn.melnorio.boot.autoconfigure.webmvc.advice;

/**
 * @description 抽象类
 */
public abstract class AbstractBodyAdvice {

}
