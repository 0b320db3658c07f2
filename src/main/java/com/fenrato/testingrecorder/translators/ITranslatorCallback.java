package com.fenrato.testingrecorder.translators;

import org.json.JSONObject;

/**
 * Receives each descriptor that a translator records.
 */
public interface ITranslatorCallback {

    /**
     * The descriptor arrives as the {"cmd", "params"} object built by
     * TranslatorBase.reportDescriptor, not as a Descriptor.
     */
    void recordDescriptor(JSONObject descriptor, String navHash);
}
