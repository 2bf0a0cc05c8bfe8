/*
 * Bound settings holding the secret and two keys that SecurityApiConfiguration passes to
 * SecurityApiHandlerImpl.
 */
package cn.melnorio.boot.security.sapi;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class SecurityApiProperties {

    private String md5Secret;

    private String selfPrivateKey;

    private String thirdPublicKey;
}
