/*
 * Describes the single download table and builds its CREATE TABLE statement from two column enums.
 * ColumnEnum lists the visible task fields and HideEnum the per-thread integer columns. Each
 * constant carries its column name, default value and Type, and the builder maps each Type to an
 * SQL type. DbTable hands out the table name and the generated statement.
 */
package com.solrebex.gamecenterdqdn.download;

public class DbConfig {
	/**
	 * Writes the ID key as TEXT primary key, then every other ColumnEnum and every HideEnum in
	 * declaration order, each followed by a comma. It then cuts the trailing comma and adds a
	 * parenthesis, so the statement ends with "thread3 INTEGER,thread59 INTEGER)".
	 */
	public static String getCreatTableSql() {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS ").append(DbTable.Downloader.getTableName()).append(" ( ");
		sql.append(ColumnEnum.ID.getKey()).append(" TEXT primary key ,");// 设置主键为ColumnEnum.ID
		for (ColumnEnum c : ColumnEnum.values()) {
			// ID is skipped because it was already written as the primary key, as TEXT rather than
			// the INT its Type names.
			if (c == ColumnEnum.ID) {
				continue;
			}
			if (c.getType() == Type.STRING) {
				sql.append(c.getKey()).append(" TEXT,");
			} else if (c.getType() == Type.INT) {
				sql.append(c.getKey()).append(" INTEGER,");
			}else if(c.getType() == Type.FLOAT){
				sql.append(c.getKey()).append(" FLOAT,");
			}else if(c.getType() == Type.LONG){
				sql.append(c.getKey()).append(" LONG,");
			}else if(c.getType() == Type.TEXT){
				sql.append(c.getKey()).append(" TEXT,");
			}
		}
		for (HideEnum c : HideEnum.values()) {
			if (c.getType() == Type.STRING) {
				sql.append(c.getKey()).append(" TEXT,");
			} else if (c.getType() == Type.INT) {
				sql.append(c.getKey()).append(" INTEGER,");
			}else if(c.getType() == Type.FLOAT){
				sql.append(c.getKey()).append(" FLOAT,");
			}else if(c.getType() == Type.LONG){
				sql.append(c.getKey()).append(" LONG,");
			}else if(c.getType() == Type.TEXT){
				sql.append(c.getKey()).append(" TEXT,");
			}
		}
		// lastIndexOf finds the comma after the final column, because every appended column ends
		// with one.
		String srtSQL = sql.substring(0, sql.lastIndexOf(",")) + ")";
		System.out.println("srtSQL:" + srtSQL);
		return srtSQL;
	}

	public enum DbTable {
		Downloader("Downloader", "", "");

		private String tableName;
		private String tableSql;
		private String remarks;

		DbTable(String tableName, String tableSql, String remarks) {
			this.tableName = tableName;
			this.tableSql = tableSql;
			this.remarks = remarks;
		}

		public String getTableName() {
			return tableName;
		}

		/**
		 * Returns the freshly built statement instead of the tableSql passed to the constructor.
		 */
		public String getTableSql() {
			return getCreatTableSql();
		}

		public String getRemarks() {
			return remarks;
		}
	}

	/**
	 * A common view of a column constant, letting code read its name, type and default and list
	 * its sibling constants.
	 */
	protected interface DbEnum {
		public String getKey();

		public Object getValue();

		public void setValue(Object value);

		public Type getType();

		public DbEnum[] getValues();
	}

	protected enum Type {
		INT, STRING, LONG,FLOAT,TEXT
	}

    public enum ColumnEnum implements DbEnum {
        ID("_id", null, Type.INT),
        title("title", null, Type.STRING),
        url("uri",null,Type.STRING),
        path("path", null,Type.STRING),
        progress("progress", 0,Type.INT),
        fileSize("fileSize", 0,Type.INT),
        /**
         * The default status is the name of StatusEnum.nothing, stored as text and read back by
         * name.
         */
        status("status", StatusEnum.nothing.name(),Type.TEXT);
        
        private String key;
        private Object value;
        private Type type;
        
        ColumnEnum(String key, Object value, Type type){
            this.key = key;
            this.value = value;
            this.type = type;
        }
        
        @Override
        public String getKey() {
            return key;
        }
        
        /**
         * Enum constants are single shared objects, so setKey, setValue and setType change the
         * column for every user of ColumnEnum, including the generated SQL.
         */
        public void setKey(String key) {
            this.key = key;
        }
        
        @Override
        public Object getValue() {
            return value;
        }
        
        @Override
        public void setValue(Object value) {
            this.value = value;
        }
        
        @Override
        public Type getType() {
            return type;
        }
        
        public void setType(Type type) {
            this.type = type;
        }
        
        @Override
        public DbEnum[] getValues() {
            return ColumnEnum.values();
        }
    } 

    /**
     * Each constant's ordinal, 0 to 4, is the map key DbOperater uses for that column's value, so
     * inserting or reordering constants changes which key each column maps to.
     */
    protected enum HideEnum implements DbEnum{
    	thread0("thread0",0,Type.INT),
    	thread1("thread1",0,Type.INT),
    	thread2("thread2",0,Type.INT),
    	thread3("thread3",0,Type.INT),
    	thread50("thread59",0,Type.INT);
	
    	private String key;
	    private Object value;
	    private Type type;
	    
	    HideEnum(String key, Object value, Type type){
	        this.key = key;
	        this.value = value;
	        this.type = type;
	    }
	    
	    @Override
	    public String getKey() {
	        return key;
	    }
	    
	    public void setKey(String key) {
	        this.key = key;
	    }
	    
	    @Override
	    public Object getValue() {
	        return value;
	    }
	    
	    @Override
	    public void setValue(Object value) {
	        this.value = value;
	    }
	    
	    @Override
	    public Type getType() {
	        return type;
	    }
	    
	    public void setType(Type type) {
	        this.type = type;
	    }
	
	    @Override
	    public DbEnum[] getValues() {
	        return HideEnum.values();
	    }
	}
}
