/*
 * Unchecked exception that carries only the message given to its constructor.
 */
package com.solrebex.gamecenterdqdn.download;

public class DownloadRutimeException extends RuntimeException {
	private static final long serialVersionUID = 163247693727553310L;

	public DownloadRutimeException(String msg){
		super(msg);
	}

}
