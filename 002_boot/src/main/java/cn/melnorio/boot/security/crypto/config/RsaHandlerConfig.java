/*
 * Per-app RSA handler settings: a signing secret, this side's key pair and the other side's public
 * key.
 */
package cn.melnorio.boot.security.crypto.config;

import lombok.Data;

/**
 * RsaHandlerConfig
 */
@Data
public class RsaHandlerConfig {

    private String md5Secret;

    private String selfPrivateKey;

    private String selfPublicKey;

    private String thirdPublicKey;

}
