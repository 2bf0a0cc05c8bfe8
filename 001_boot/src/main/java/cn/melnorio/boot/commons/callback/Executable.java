package cn.melnorio.boot.commons.callback;

import cn.melnorio.boot.exception.BusinessException;

/**
 * Callback that acts on one target and reports failure through BusinessException.
 */
public interface Executable<T> {

    /**
     * execute the target of parameter.
     *
     * @param target
     * @throws BusinessException
     */
    void execute(T target) throws BusinessException;
}
