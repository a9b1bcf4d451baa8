/*
 * Specializes ClientSession for a command protocol: it queues a SessionTask, supplies a
 * PacketSender for output and a ResponseReader for decoding, and registers reply parsers keyed by
 * "<MLOGIN" and "<RELOGIN". Login and relogin build request objects and let send's AppException3
 * propagate, while ping sends an AlarmStatusRequest and discards failures.
 */
package app.messenger;

import java.io.IOException;

public class CommandProtocol extends ClientSession {

    public CommandProtocol(TransferContext ctx){
        super(ctx);
        this.taskQueue.add(new SessionTask());
    }
    @Override
    protected BaseMessageSender createSender(ClientSession session) throws IOException {
        return new PacketSender(session);
    }

    @Override
    protected AbstractTask createDecoder(ClientSession session) {
        return new ResponseReader(session);
    }

    @Override
    protected void registerCommands() {
        registerParser("<MLOGIN", new LoginRequest.LoginParser());
        registerParser("<RELOGIN", new ReloginRequest.ReloginParser());
    }

    @Override
    public void ping() {
        AlarmStatusRequest message = new AlarmStatusRequest();
        // A failed keepalive is dropped here, so ping's callers never receive AppException3.
        try {
            send(message);
        } catch (AppException3 appException3) {
            // ignore
        }
    }

    @Override
    public void login(String userEmail, String userPwd, String action, long commandId, String uuid, String extra1, String extra2) throws AppException3 {
        // The client id comes from the task queue rather than from the caller.
        send(new LoginRequest(userEmail, userPwd, taskQueue.getClientId(), action, uuid, commandId));
    }

    @Override
    public void relogin(String reLoginId, String reLoginKey, String uuid ) throws AppException3 {
        send(new ReloginRequest(reLoginId, reLoginKey, uuid));
    }
}
