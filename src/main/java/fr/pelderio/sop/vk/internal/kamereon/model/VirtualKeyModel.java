package fr.pelderio.sop.vk.internal.kamereon.model;

import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

import java.util.List;

/**
 * A virtual key issued by the key server for a right. Times are epoch seconds, keys base64.
 */
@JsonApi(type = "virtualKey")
public class VirtualKeyModel extends Resource {
    public String token;
    public String jti;
    public long nbf;
    public long exp;
    public String carPublicKey;
    public int userKeyId;
    public long identityKeyStartTime;
    public int identityKeyPeriod;
    public List<String> identityKeys;
    public String identityKeyFirst;
    public String logToken;
    public int flags;
}
