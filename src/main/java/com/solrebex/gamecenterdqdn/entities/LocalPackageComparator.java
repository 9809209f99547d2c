/*
 * Orders packages newest first by lastModified, so after sorting the most recently modified entry
 * sits at index 0.
 */
package com.solrebex.gamecenterdqdn.entities;

import java.util.Comparator;

public class LocalPackageComparator implements
		Comparator<GpkConfigEntity> {

	@Override
	public int compare(GpkConfigEntity lhs, GpkConfigEntity rhs) {
		if((rhs.lastModified-lhs.lastModified)<0){
			return -1;
		}else if((rhs.lastModified-lhs.lastModified)>0){
			return 1;
		}else{
			return 0;
		}
	}
}
