/*
 * Holds one note in the form sent to the backend: a key, a device, a page, a description, a
 * position, a size and a type, each kept as a String. The getters and setters only store and
 * return values; no conversion or check happens here.
 */
package com.maven.mavenflip.model;

/**
 * A note as sent to the backend: Gson writes these fields by name, so the field names are the JSON
 * keys.
 */
public class PostItJson {
    private String chave;
    private String device;
    private String pg;
    private String descricao;
    /**
     * top, left, height and width are Strings, so numbers from a PostIt (float position, int size)
     * must be turned into text before they are set. Unless Gson is configured otherwise, a field
     * left null is left out of the JSON rather than written as null.
     */
    private String top;
    private String left;
    private String height;
    private String width;
    private String tipo;

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getPg() {
        return pg;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
