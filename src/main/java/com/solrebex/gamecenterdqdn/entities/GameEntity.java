/*
 * Holds one game's listing data as an ORMLite table row keyed by id, filled from a JSON object by
 * readFromJson. Keys are matched without regard to case. Every text field except id is URL-decoded
 * as UTF-8, and unknown keys are skipped, so extra fields from the server do not break parsing.
 * The getters and setters give plain access to the fields, and toString joins them all for
 * logging.
 */
package com.solrebex.gamecenterdqdn.entities;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrebex.lib.utilities.Trace;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;

@DatabaseTable
public class GameEntity implements IJson,Serializable {
    private static final long serialVersionUID = 6155334340885407377L;
	/**
	 * Marked as the primary key, so createOrUpdate with an existing id replaces that row rather
	 * than adding another.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String S_Name;
	@DatabaseField
	private String S_Pic;// 图片url
	@DatabaseField
	private int S_DownNum;// 下载次数
	@DatabaseField
	private String S_FileSize;
	@DatabaseField
	private String S_Version;// 版本
	@DatabaseField
	private String S_FilePath;// 文件地址
	@DatabaseField
	private String S_PageUrl; //页面链接

	@Override
	public void writeToJson() {

	}

	@Override
	public void readFromJson(String path, JsonReader reader)
			throws IOException {
		// The reader must sit at the start of an object; the loop consumes exactly one name and
		// one value per key.
		reader.beginObject();
		while (reader.hasNext()) {
			String tag = reader.nextName();
			if ("id".equalsIgnoreCase(tag)) {
				this.id = reader.nextString();
			} else if ("S_Name".equalsIgnoreCase(tag)) {
				// URL-decoding turns "a+b" into "a b" and "%20" into a space.
				this.S_Name = URLDecoder.decode(reader.nextString(), "UTF-8");
				Trace.d(this.S_Name);
			} else if ("S_Pic".equalsIgnoreCase(tag)) {
				this.S_Pic = URLDecoder.decode(reader.nextString(), "UTF-8");
			} else if ("S_DownNum".equalsIgnoreCase(tag)) {
				// Only S_Version below checks for JSON null; a null here or in the other string
				// keys makes the read throw.
				this.S_DownNum = reader.nextInt();
			} else if ("S_FileSize".equalsIgnoreCase(tag)) {
				this.S_FileSize = URLDecoder.decode(reader.nextString(),
						"UTF-8");
			} else if ("S_Version".equalsIgnoreCase(tag)) {
			    // On null the field keeps its current value, and skipValue consumes the null token
			    // so the next nextName stays aligned.
			    if (reader.peek()!=JsonToken.NULL){
	                this.S_Version = URLDecoder.decode(reader.nextString(),
	                        "UTF-8");
			    } else {
			        reader.skipValue();
			    }
			} else if ("S_FilePath".equalsIgnoreCase(tag)) {
				this.S_FilePath = URLDecoder
						.decode(reader.nextString(), "UTF-8");
            } else if ("S_PageUrl".equalsIgnoreCase(tag)) {
                this.S_PageUrl = URLDecoder
                        .decode(reader.nextString(), "UTF-8");
			} else {
				// Skips the whole value, nested objects or arrays included.
				reader.skipValue();
			}
		}
		reader.endObject();

	}

	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public GameEntity() {
	}
	/**
	 * Builds an entity holding only its key, enough for a delete by id.
	 */
	public GameEntity(String id){
		this.id=id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getS_Name() {
		return S_Name;
	}

	public void setS_Name(String s_Name) {
		S_Name = s_Name;
	}

	public String getS_Pic() {
		return S_Pic;
	}

	public void setS_Pic(String s_Pic) {
		S_Pic = s_Pic;
	}

	public int getS_DownNum() {
		return S_DownNum;
	}

	public void setS_DownNum(int s_DownNum) {
		S_DownNum = s_DownNum;
	}

	public String getS_FileSize() {
		return S_FileSize;
	}

	public void setS_FileSize(String s_FileSize) {
		S_FileSize = s_FileSize;
	}

	public String getS_Version() {
		return S_Version;
	}

	public void setS_Version(String s_Version) {
		S_Version = s_Version;
	}

	public String getS_FilePath() {
		return S_FilePath;
	}

	public void setS_FilePath(String s_FilePath) {
		S_FilePath = s_FilePath;
	}

    public String getS_PageUrl() {
        return S_PageUrl;
    }

    public void setS_PageUrl(String s_PageUrl) {
        S_PageUrl = s_PageUrl;
    }

    @Override
	public String toString() {
		return "id:" + id + ",S_Name:" + S_Name + ",S_Pic:" + S_Pic
				+ ",S_DownNum:" + S_DownNum + ",S_FileSize:" + S_FileSize
				+ ",S_Version:" + S_Version + ",S_FilePath:" + S_FilePath+",S_PageUrl:"+S_PageUrl;
	}

}
