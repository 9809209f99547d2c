/*
 * Empty DownloadEntry subtype used as the type of start requests.
 */
package com.solrebex.gamecenterdqdn.download;

public class Request extends DownloadEntry{

	private static final long serialVersionUID = -5455111138063329897L;

}
