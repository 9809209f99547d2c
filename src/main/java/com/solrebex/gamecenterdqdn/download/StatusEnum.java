/*
 * The states a download record can hold; the database stores them by name.
 */
package com.solrebex.gamecenterdqdn.download;

/**
 * 下载状态
 */
public enum StatusEnum{        
    nothing, wait,doing,pause,interrupt,success,delete,fail
}
