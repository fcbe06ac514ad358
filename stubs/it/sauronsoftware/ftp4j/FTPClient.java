// Stand-in for the ftp4j FTP client library (not served): the members the uploader calls, handing
// the work to the served commons-net FTP client.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {
    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    private volatile boolean aborted;

    /**
     * ftp4j starts in passive mode, but the commons-net client wrapped here starts in active mode
     * until setPassive(true) is called.
     */
    public FTPClient() {
        // A small send buffer, so that the bytes reported as transferred are near what the server took.
        ftp.setSendDataSocketBufferSize(32 * 1024);
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void connect(String host, int port) throws IOException, FTPIllegalReplyException, FTPException {
        try {
            ftp.connect(host, port);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e);
        }
        check(ftp.getReplyCode());
    }

    public void login(String username, String password) throws IOException, FTPException {
        ftp.login(username, password);
        check(ftp.getReplyCode());
    }

    public void setType(int type) throws IOException {
        ftp.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
    }

    public void setCharset(String charset) {
        ftp.setControlEncoding(charset);
    }

    public void setPassive(boolean passive) {
        if (passive) {
            ftp.enterLocalPassiveMode();
        } else {
            ftp.enterLocalActiveMode();
        }
    }

    public FTPFile[] list(String path) throws IOException, FTPException {
        org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles(path);
        check(ftp.getReplyCode());
        FTPFile[] result = new FTPFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new FTPFile(files[i].getName(), files[i].isDirectory() ? FTPFile.TYPE_DIRECTORY : FTPFile.TYPE_FILE);
        }
        return result;
    }

    public void changeDirectory(String path) throws IOException, FTPException {
        ftp.changeWorkingDirectory(path);
        check(ftp.getReplyCode());
    }

    public void changeDirectoryUp() throws IOException, FTPException {
        ftp.changeToParentDirectory();
        check(ftp.getReplyCode());
    }

    public void createDirectory(String path) throws IOException, FTPException {
        ftp.makeDirectory(path);
        check(ftp.getReplyCode());
    }

    public long fileSize(String name) throws IOException, FTPException {
        String size = ftp.getSize(name);
        check(ftp.getReplyCode());
        return Long.parseLong(size.trim());
    }

    public void deleteFile(String name) throws IOException, FTPException {
        ftp.deleteFile(name);
        check(ftp.getReplyCode());
    }

    public void upload(File file, FTPDataTransferListener listener) throws IOException, FTPException, FTPDataTransferException, FTPAbortedException {
        upload(file.getName(), new FileInputStream(file), 0, 0, listener);
    }

    /**
     * Stores the stream as the named file, the server writing from restartAt on (REST), after
     * skipping streamOffset bytes of the stream.
     */
    public void upload(String fileName, InputStream in, long restartAt, long streamOffset, FTPDataTransferListener listener)
            throws IOException, FTPException, FTPDataTransferException, FTPAbortedException {
        aborted = false;
        try (InputStream source = in) {
            source.skip(streamOffset);
            ftp.setRestartOffset(restartAt);
            OutputStream out = ftp.storeFileStream(fileName);
            if (out == null) {
                check(ftp.getReplyCode());
            }
            // ftp4j accepts a null listener, but here a null listener throws NullPointerException.
            listener.started();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!aborted && (n = source.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    listener.transferred(n);
                }
                out.close();
            } catch (IOException e) {
                listener.failed();
                throw new FTPDataTransferException(e);
            }
            if (!ftp.completePendingCommand() && !aborted) {
                listener.failed();
                check(ftp.getReplyCode());
            }
        }
        if (aborted) {
            listener.aborted();
            throw new FTPAbortedException();
        }
        listener.completed();
    }

    /**
     * Stops the running upload after its current block.
     */
    public void abortCurrentDataTransfer(boolean sendAbortCommand) {
        // sendAbortCommand is ignored here. ftp4j sends ABOR when it is true and closes the data
        // connection either way, while this stub sends nothing and only sets the flag that the
        // copy loop checks.
        aborted = true;
    }

    public void disconnect(boolean sendQuitCommand) throws IOException {
        if (sendQuitCommand) {
            ftp.logout();
        }
        ftp.disconnect();
    }

    private void check(int code) throws FTPException {
        if (FTPReply.isNegativePermanent(code) || FTPReply.isNegativeTransient(code)) {
            throw new FTPException(code, ftp.getReplyString());
        }
    }
}
