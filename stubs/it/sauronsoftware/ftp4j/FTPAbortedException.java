// Stand-in for the ftp4j FTP client library (not served): a transfer stopped by abortCurrentDataTransfer.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
}
