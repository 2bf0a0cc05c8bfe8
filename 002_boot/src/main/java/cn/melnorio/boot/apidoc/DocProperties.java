/*
 * Bound settings for API docs: a default-group switch that starts on, and an initially empty list
 * of extra group names.
 */
package cn.melnorio.boot.apidoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DocProperties {

    private boolean initDefaultGroup = true;
    //其它扩展组
    private List<String> extGroups = new ArrayList<>();

}
