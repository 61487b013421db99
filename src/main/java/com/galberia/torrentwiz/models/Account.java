package com.galberia.torrentwiz.models;

public class Account {
    private String username, password;
    private String email;
    private String token;
    private int port;
    private String server;
    /**
     * Timeout defaults to 3 until setTimeout changes it.
     */
    private int timeout = 3;

    /**
     * Leaves every field except timeout unset: the strings are null and port is 0.
     */
    public Account() {
    }

    public Account(String user, String pass) {
        username = user;
        password = pass;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
