package eu.alvavan.zonescan.install.nbiot.ui;

import app.protocol.Message2;

/**
 * A class encapsulating a request command and its responses. Implemented as a builder pattern for functional-like behavior.
 * It is extended with text resource ids for displaying its progress, success and failure individually and the result that will be set by the NbiotCommunicationFragment.
 */
public class NbiotCommand {
    /**
     * Message sent to the device; its id decides which responses are collected as the result.
     */
    private Message2 command;
    /**
     * Set by the communication fragment to the list of responses gathered for this command.
     */
    private Object result;
    /**
     * Text resources stay 0 when their setter is never called.
     */
    private int progressTextRes,
            successTextRes,
            failureTextRes;

    public NbiotCommand() {
    }

    int getFailureTextRes() {
        return failureTextRes;
    }

    /**
     * Setters return this so a command can be built in one chained expression.
     */
    public NbiotCommand setFailureTextRes(int failureTextRes) {
        this.failureTextRes = failureTextRes;
        return this;
    }

    public Message2 getCommand() {
        return command;
    }

    public NbiotCommand setCommand(Message2 command) {
        this.command = command;
        return this;
    }

    int getProgressTextRes() {
        return progressTextRes;
    }

    public NbiotCommand setProgressTextRes(int progressTextRes) {
        this.progressTextRes = progressTextRes;
        return this;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Package-private so only the communication fragment fills in the result.
     */
    void setResult(Object result) {
        this.result = result;
    }

    int getSuccessTextRes() {
        return successTextRes;
    }

    public NbiotCommand setSuccessTextRes(int successTextRes) {
        this.successTextRes = successTextRes;
        return this;
    }
}
