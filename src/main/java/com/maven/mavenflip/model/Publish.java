/*
 * Holds one publication: its identity and display fields, a group of service URLs, two boolean
 * flags and a list of banners. It does no work of its own, because every method stores or returns
 * a single field. banners is the only list and starts empty. Every String field starts as null and
 * categoria starts at 0 until a setter runs.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;

/**
 * A publication of the catalogue. Only cd, titulo, capa, cliente, type, categoria, periodicidade,
 * prefix, sobre, the backgrounds and lojaProdutoUrl are stored in the database; the client URLs
 * and flags come from the catalogue XML. banners starts empty.
 */
public class Publish {
    private int dbId;
    private String cd;
    private String titulo;
    private String capa;
    private String type;
    private String periodicidade;
    /**
     * categoria is an int, unlike the String fields around it, so an unset value reads 0 and
     * cannot be told apart from a category whose id is 0.
     */
    private int categoria;
    private String cliente;
    private String ep;
    /**
     * installUrl through contactUrl, and categoryIssueUrl below, start as null and are filled only
     * by their setters; a caller reading one before that gets null.
     */
    private String installUrl;
    private String pushUrl;
    private String postItUrl;
    /**
     * Both flags default to false until their setters run, and they are read through get-prefixed
     * getters rather than is-prefixed ones.
     */
    private boolean allowForget;
    private boolean allowRegister;
    private String forgetUrl;
    private String registerUrl;
    /**
     * cadastroUrl and registerUrl are separate fields, as are forgetUrl and urlForgetUsername;
     * nothing links the fields of either pair, so setting one leaves the other unchanged.
     */
    private String cadastroUrl;
    private String urlForgetUsername;
    private String permissionUrl;
    private String contactUrl;
    private String prefix;
    private String sobre;
    /**
     * The two background values are held side by side, and nothing in this class chooses between
     * them.
     */
    private String backgroundlandscape;
    private String backgroundportrait;
    private String lojaProdutoUrl;
    private String categoryIssueUrl;
    /**
     * Initialised at declaration, so getBanners does not return null on a new Publish; setBanners
     * stores the caller's list as it is, so a null passed there is returned again.
     */
    private ArrayList<Banner> banners = new ArrayList<Banner>();

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCapa() {
        return capa;
    }

    public void setCapa(String capa) {
        this.capa = capa;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPeriodicidade() {
        return periodicidade;
    }

    public void setPeriodicidade(String periodicidade) {
        this.periodicidade = periodicidade;
    }

    public int getCategoria() {
        return categoria;
    }

    public void setCategoria(int categoria) {
        this.categoria = categoria;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getEp() {
        return ep;
    }

    public void setEp(String ep) {
        this.ep = ep;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public String getPostItUrl() {
        return postItUrl;
    }

    public void setPostItUrl(String postItUrl) {
        this.postItUrl = postItUrl;
    }

    public boolean getAllowForget() {
        return allowForget;
    }

    public void setAllowForget(boolean allowForget) {
        this.allowForget = allowForget;
    }

    public boolean getAllowRegister() {
        return allowRegister;
    }

    public void setAllowRegister(boolean allowRegister) {
        this.allowRegister = allowRegister;
    }

    public String getForgetUrl() {
        return forgetUrl;
    }

    public void setForgetUrl(String forgetUrl) {
        this.forgetUrl = forgetUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public void setRegisterUrl(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    public String getCadastroUrl() {
        return cadastroUrl;
    }

    public void setCadastroUrl(String cadastroUrl) {
        this.cadastroUrl = cadastroUrl;
    }

    public String getUrlForgetUsername() {
        return urlForgetUsername;
    }

    public void setUrlForgetUsername(String urlForgetUsername) {
        this.urlForgetUsername = urlForgetUsername;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public void setPermissionUrl(String permissionUrl) {
        this.permissionUrl = permissionUrl;
    }

    public String getContactUrl() {
        return contactUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSobre() {
        return sobre;
    }

    public void setSobre(String sobre) {
        this.sobre = sobre;
    }

    public String getBackgroundlandscape() {
        return backgroundlandscape;
    }

    public void setBackgroundlandscape(String backgroundlandscape) {
        this.backgroundlandscape = backgroundlandscape;
    }

    public String getBackgroundportrait() {
        return backgroundportrait;
    }

    public void setBackgroundportrait(String backgroundportrait) {
        this.backgroundportrait = backgroundportrait;
    }

    public String getLojaProdutoUrl() {
        return lojaProdutoUrl;
    }

    public void setLojaProdutoUrl(String lojaProdutoUrl) {
        this.lojaProdutoUrl = lojaProdutoUrl;
    }

    public String getCategoryIssueUrl() {
        return categoryIssueUrl;
    }

    public void setCategoryIssueUrl(String categoryIssueUrl) {
        this.categoryIssueUrl = categoryIssueUrl;
    }

    /**
     * Returns the live list, so a caller that adds banners to it changes this Publish directly.
     */
    public ArrayList<Banner> getBanners() {
        return banners;
    }

    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners;
    }
}
