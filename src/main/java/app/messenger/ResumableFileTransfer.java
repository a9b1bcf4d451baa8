/*
 * Moves a file to or from a peer in chunks of up to 32 KiB, keeping the byte offset reached in a
 * side ".conf" state file so that a later session can resume. openAndResume opens the file for the
 * chosen direction, then either reports the current size or sends the first chunk. A download goes
 * through writeChunk, which stores the new offset and calls sendSizeCheck; that method either
 * completes the transfer at expectedSize or sends an MDS frame with the position. An upload goes
 * through handleResult, which stores the offset and calls sendChunk to send an MDQ header followed
 * by the chunk. fail closes the streams, marks the stored entry as failed and detaches the
 * listener.
 */
package app.messenger;

import android.text.TextUtils;

import app.messenger.CacheFiles.CacheEntry;

import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.util.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class ResumableFileTransfer extends ClientSession
{
	/**
	 * Only one of the two streams is used, depending on download; both are opened in openAndResume
	 * and closed and nulled in closeStreams.
	 */
	private FileInputStream inputStream;
	private FileOutputStream outputStream;
	private File file;
	private File stateFile;
	private String key;
	private boolean download;
	/**
	 * Set only by the six-argument constructor; with the five-argument constructor it stays 0.
	 */
	private long expectedSize;

    public ResumableFileTransfer( TransferContext manager, String filePath, String key, File file, long fileSize , boolean download)
    {
    	this(manager, filePath, key, file, download);
    	TaskQueue.register(new PassThroughCodec());
    	expectedSize = fileSize;
    }
    
    /* Resumable File transfer */
    public ResumableFileTransfer( TransferContext manager, String filePath, String key, File file, boolean download)
    {
        super( manager );
        this.file = file;
        this.key = key;

        this.download = download;
        this.stateFile = new File( buildStatePath(filePath, key) );
        
        // A fresh entry at offset 0 is written only when none exists or its offset is not
        // positive, so saved progress survives a new session.
        CacheEntry state = CacheFiles.read( stateFile );
        if ( state == null || state.offset <= 0 )
        {
            int status = download ? 1 : 3;
            CacheFiles.write( stateFile, status, 0 );
        }
    }
    
    @Override
    protected void openAndResume()
    {
    	if(download)
    	{
	    	try {
	    		// Append mode makes new bytes land after those written by an earlier session.
	    		outputStream =  new FileOutputStream(file, true);
				CacheEntry state = CacheFiles.read( stateFile );
				if ( state != null && state.offset > 0 ) {
				} else {
					int status = download ? 1 : 3;
		            CacheFiles.write( stateFile, status, 0 );
				}
				sendSizeCheck(state.offset);
			} catch (FileNotFoundException e) {
				fail(e.getMessage());
			} catch ( IOException e ) {
				fail(e.getMessage());
			} catch (AppException3 e) {
				fail(e.getMessage());
			} catch (Exception e) {
				fail(e.getMessage());
			}
    	}
    	else
    	{
	    	try {
				inputStream = new FileInputStream(file);
				
				CacheEntry state = CacheFiles.read( stateFile );
				if ( state != null && state.offset > 0 ) {
					// Skips the bytes already sent, so the upload resumes at the stored offset.
					inputStream.skip(state.offset);
				} else {
					int status = download ? 1 : 3;
		            CacheFiles.write( stateFile, status, 0 );
				}
				sendChunk(state.offset);
			} catch (FileNotFoundException e) {
				fail(e.getMessage());
			} catch ( IOException e ) {
				fail(e.getMessage());
			} catch (AppException3 e) {
				fail(e.getMessage());
			} catch (Exception e) {
				fail(e.getMessage());
			}
    	}
    }

	@Override
	public void cancelByUser() {
		fail("closed by user");
	}

	void writeChunk(byte[] data) {
		try {
			outputStream.write(data);
			outputStream.flush();
			CacheEntry entry = CacheFiles.read(stateFile);
			// The offset accumulates from the stored entry; for example, 65536 plus a 32768-byte
			// chunk gives 98304.
			long now = entry.offset+data.length;
			CacheFiles.write( stateFile, download?1:3, now );
			
			sendSizeCheck(now);
		} catch (IOException e) {
			fail(e.getMessage());
		} catch (AppException3 e) {
			fail(e.getMessage());
		}	
	}
    
	private void sendSizeCheck(long now) throws AppException3 {
		if( now == expectedSize){
			closeStreams();
			if( getListener() != null ) getListener().onComplete();
		}else if(now > expectedSize){
			fail("File size different");
		}else {
			// Example: key "ab" and now 98304 give len 5 and msg "<MDS>ab0598304" (14 chars), so
			// length is 15 and the frame is "000150<MDS>ab0598304".
			int len = String.format(Locale.ENGLISH, "%d",now).length();
			String msg = String.format(Locale.ENGLISH, "<MDS>%s%02d%d", key,len, now);
			int length = msg.length()+1;
			// Frame header: 5-digit length, then '0', then the message
			msg = String.format(Locale.ENGLISH, "%05d0%s",length, msg);
			Logger2.debug("SEND: "+msg);
			send(msg.getBytes());
		}		
	}
	
	void handleResult(int code) {
		if ( code >= 1 )
		{
			try {
				// The file length minus the bytes still unread gives the bytes read so far; for
				// example, 100000 - 34464 = 65536.
				long now=file.length()-inputStream.available();
				CacheFiles.write( stateFile,download?1:3, now);
				sendChunk(now);
			} catch (IOException e) {
				fail(e.getMessage());
			}catch( AppException3 e )
			{
				fail(e.getMessage());
			}
		}
		else
		{
			fail("failed code");
		}
	}
	
	private void sendChunk( long pos ) throws IOException, AppException3
	{
		int len = String.format(Locale.ENGLISH, "%d",pos).length();
		int MdnSize = 32*1024;
		byte[] buf=new byte[MdnSize];
		int  k=inputStream.read(buf);
		// read returns -1 at end of file, so there is nothing left to send and the upload
		// completes.
		if(k<0){
			closeStreams();
			if( getListener() != null ) getListener().onComplete();
			return;
		}
		String msg = String.format(Locale.ENGLISH, "<MDQ>%s%02d%d", key,len, pos);
		// The length counts the '0' marker, the header and the k chunk bytes, which sendRange
		// sends right after the header.
		int length = k+msg.length()+1;
		// Frame header: 5-digit length (header plus chunk), then '0', then the message
		msg = String.format(Locale.ENGLISH, "%05d0%s",length, msg);
		Logger2.debug("SEND: "+msg);
		send(msg.getBytes());
		sendRange(buf, 0, k);
	}
	
	public static String buildStatePath( String previewPath, String key )
	{
		String filename;
		// An empty or null key gives an empty state path.
		if ( !TextUtils.isEmpty(key) )
		{
            filename = FileUtils.appendExtension( FileUtils.combinePath(previewPath, key), "conf" );
		}
		else
		{
			filename = "";
		}
		
		return filename;
	}

	@Override
	protected AbstractTask createHandler( ClientSession parent )
	{
		return download ? new DownloadHandler( (ResumableFileTransfer) parent ) : new UploadHandler( (ResumableFileTransfer) parent );
	}
	
	@Override
	protected synchronized void closeStreams() {
		super.closeStreams();
		// Nulling each stream makes a repeated call skip it; close errors are ignored.
		try {
			if ( inputStream != null )
			{
				inputStream.close();
				inputStream = null;
			}
			if(outputStream!=null)
			{
				outputStream.close();
				outputStream = null;
			}

		} catch (IOException e) {}
	}
	
	void fail(String msg ) {
		closeStreams();
		
		CacheEntry state = CacheFiles.read( stateFile );
		// The stored offset is kept and only the mode changes, to 2 for a download or 4 for an
		// upload, so a later resume still finds the progress.
		state.mode = download ? 2 : 4;
		CacheFiles.writeEntry( stateFile, state );
		if ( getListener() != null ) {
			getListener().onError( new ErrorEvent(msg) );
			// Clearing the listener stops later completion or error calls from reaching it.
			setListener((SessionCallback)null);
		}
	}

	@Override
	protected void onReady() {
	}
}
