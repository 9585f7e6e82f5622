/*
 * Carries one boolean status flag, true with the no-argument constructor and settable afterwards.
 */
package dev.melvinor.agent.commons;

public class SimpleSuccessResponse {

    private boolean status = true;

    public SimpleSuccessResponse(boolean status) {
        this.status = status;
    }

    public SimpleSuccessResponse() {}

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
