/*
 * Names the two unzip modes, SIMPLE and FULL.
 */
package com.solrebex.gamecenterdqdn.entities;

/**
 * 解压动作
 */
public enum LoadZipActionType {
	SIMPLE, FULL;
}
