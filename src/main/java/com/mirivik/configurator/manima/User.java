/*
 * Holds a device user's name and password, compared and hashed on both fields together, and read
 * from JSON objects whose "Name" and "Code" keys give those two fields.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * The user logged in on a device; the password is sent as "Code" with the protected calls.
 */
public class User {
    public String userName;
    public String password;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof User)) return false;
        User user = (User) o;
        return Objects.equals(userName, user.userName) && Objects.equals(password, user.password);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal users hash alike.
        return Objects.hash(userName, password);
    }

    static class UserJsonDeSerializer implements JsonDeserializer<User> {

        @Override
        public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            User user = new User();
            // A missing "Name" or "Code" key makes get return null and this line throw a
            // NullPointerException; no other key is read.
            user.userName = jsonObject.get("Name").getAsString();
            user.password = jsonObject.get("Code").getAsString();
            return user;
        }
    }
}
