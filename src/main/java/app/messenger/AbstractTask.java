/*
 * Base for tasks with an abstract stop(); the constructor ignores its ClientSession.
 */
package app.messenger;

public abstract class AbstractTask {
    public AbstractTask(ClientSession clientSession) {
    }

    public abstract void stop();
}
