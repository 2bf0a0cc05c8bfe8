/*
 * Cursor-style page result for callers: a has-next flag, the next page's start id, and the rows,
 * with Lombok generating accessors.
 */
package cn.melnorio.boot.web.output;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * 用于返回的结果分页，采用是否有下一页及下一页起始标识的方式返回，适用于MongoDB之类的NOSQL
 */
@Data
public class PageNextOut<T> {

    /**
     * Defaults to false, so an unset result reads as the last page.
     */
    @Schema(description = "是否有下一页", name = "hasNext", example = "true", requiredMode = REQUIRED)
    private boolean hasNext = false;

    /**
     * Defaults to an empty string rather than null.
     */
    @Schema(description = "下一页起始", name = "nextStartIndex", example = "123", requiredMode = REQUIRED)
    private String nextStartId = "";

    /**
     * Starts as an empty mutable list, so rows can be added without a null check.
     */
    @Schema(description = "记录列表", name = "rows", example = "[]", requiredMode = REQUIRED)
    private List<T> rows = new ArrayList<>();

}
