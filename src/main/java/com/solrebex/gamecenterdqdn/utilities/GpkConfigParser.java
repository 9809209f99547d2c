package com.solrebex.gamecenterdqdn.utilities;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.solrebex.gamecenterdqdn.entities.GpkConfigEntity;
import com.solrebex.lib.utilities.Trace;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the game-package config shipped in assets: a JSON array of {name, dir, com, id}, where dir
 * is the folder name that a game keeps its package in.
 */
public class GpkConfigParser {
	private static final String CONFIG = "gpk_config.json";

	private ArrayList<GpkConfigEntity> configs = new ArrayList<GpkConfigEntity>();

	public GpkConfigParser(Context context) {
		try {
			JsonReader reader = new JsonReader(new InputStreamReader(context.getAssets().open(CONFIG), "UTF-8"));
			reader.beginArray();
			while (reader.hasNext()) {
				GpkConfigEntity config = new GpkConfigEntity();
				reader.beginObject();
				while (reader.hasNext()) {
					String tag = reader.nextName();
					if ("name".equals(tag)) {
						config.name = reader.nextString();
					} else if ("dir".equals(tag)) {
						config.dir = reader.nextString();
					} else if ("com".equals(tag)) {
						config.com = reader.nextString();
					} else if ("id".equals(tag)) {
						config.id = reader.nextString();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				configs.add(config);
			}
			reader.endArray();
			reader.close();
		} catch (IOException e) {
			Trace.d("cannot read " + CONFIG + ": " + e);
		}
	}

	/**
	 * A new entity for a folder name that the config lists, so each scan counts its size afresh;
	 * null for any other folder.
	 */
	public GpkConfigEntity hasGpk(String dirName) {
		for (GpkConfigEntity config : configs) {
			if (config.dir.equals(dirName)) {
				GpkConfigEntity entity = new GpkConfigEntity();
				entity.name = config.name;
				entity.dir = config.dir;
				entity.com = config.com;
				entity.id = config.id;
				return entity;
			}
		}
		return null;
	}
}
