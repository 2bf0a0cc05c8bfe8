/*
 * Serializable caller header data; every field except traceId starts as an empty string or 0L
 * instead of null.
 */
package cn.melnorio.boot.logging.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class XHeader implements Serializable {

    private String traceId;

    private String deviceType = "";

    private String deviceNo = "";

    private String version = "";

    private Long userId = 0L;

    private String jwtContent = "";

}
