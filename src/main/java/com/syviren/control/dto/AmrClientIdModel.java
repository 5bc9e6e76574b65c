package com.syviren.control.dto;

/**
 * A client id and key type of a device model.
 */
public class AmrClientIdModel {
    /**
     * Only the client id and key type have getters.
     */
    private String code;
    private String clientId;
    private String keyType;

    public String getClientId() {
        return clientId;
    }

    public String getKeyType() {
        return keyType;
    }
}
