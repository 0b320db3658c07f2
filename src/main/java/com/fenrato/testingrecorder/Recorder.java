package com.fenrato.testingrecorder;

/**
 * Records what a person does in the app and sends each step to its subscribers.
 */
public interface Recorder {

    void start(String subscriberId);

    void stop(String subscriberId);

    /**
     * Unlike start and stop, these take no subscriber, so they act on the recorder as a whole.
     */
    void pause();

    void resume();
}
