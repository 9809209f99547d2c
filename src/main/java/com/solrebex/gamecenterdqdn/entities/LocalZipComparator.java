/*
 * Sorts zip entries newest first: when lhs has the larger getLastModify value the result is -1, so
 * lhs comes before older entries.
 */
package com.solrebex.gamecenterdqdn.entities;

import java.util.Comparator;

/**
 * 压缩包列表排序:按时间排序
 */
public class LocalZipComparator implements Comparator<LocalZipEntity> {

	@Override
	public int compare(LocalZipEntity lhs, LocalZipEntity rhs) {
		if((rhs.getLastModify()-lhs.getLastModify())<0){
			return -1;
		}else if((rhs.getLastModify()-lhs.getLastModify())>0){
			return 1;
		}else{
			return 0;
		}
	}
}
