/*
 * Contract for entities that write themselves out or fill themselves from a streaming JSON reader.
 */
package com.solrebex.gamecenterdqdn.entities;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public interface IJson {
	void writeToJson();

	void readFromJson(String path, JsonReader reader) throws IOException;
}
