/*
 * Holds the type, success text and message of a whisper action result.
 */
package com.miraria.globalmessenger.model.whisper_bootstrap;

/**
 * <pre>
 *     whisper result response
 * </pre>
 */
public class WhisperResultResponse {

    private String type;
    private String success;
    private String msg;



    public String getMsg() {
        return msg;
    }

    public String getType() {
        return type;
    }

    public boolean isSuccess() {
        // Needs an exact match on "true"; null or any other text counts as failure.
        return "true".equals(success);
    }
}
