/*
 * Data holder for one edition, returned by Repository and filled by the pages XML parser. It holds
 * descriptive text, prices and purchase flags, reading position, download counters and its page
 * and index lists. Fields are set and read through plain accessors with no validation. The
 * exceptions are toString and getDataFormatada, which chooses between two date texts.
 * DownloaderController identifies issues by dbId and writes downloadStatus.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;
import java.util.List;

public class Issue {
	
	private String titulo;
	private String numero;
	private String ed;
	private String periodicidade;
	private String id;
	private String Acesso;
	private String cd;
	private String preview;
	private String capaedicao;
	private String description;
	private String sku;
	private String categorias;
	
	private String price;
	private String pricePlay;
	
	private int buy;
	private int favority;
	
	private int lastreadpage;
	
	private long data;
	/**
	 * Two display texts for the date; getDataFormatada decides which one is shown.
	 */
	private String dataDesc;
	private String dataText;
	
	private Integer idPublish;
	
	/**
	 * Database key; DownloaderController matches and removes queue entries by this value.
	 */
	private int dbId;
	
	/**
	 * DownloaderController sets this to 10 when the issue is queued and saves it through
	 * Repository.updateIssueDownload.
	 */
	private int downloadStatus;
	private int downloadMax;
	private int downloadActual;
	
	private List<Index> indexes;
	private List<Page> pages;
	
	private String linkshare;
	private String metatags;
	private String adMagSmart;

	private long dataUpdate;
	private long dataDownload;
	
	/**
	 * Because both lists start empty, getPages and getIndexes return a list rather than null until
	 * a setter replaces it. PagesDownloader iterates them straight away when saving parsed pages
	 * and indexes.
	 */
	public Issue(){
		this.setIndexes(new ArrayList<Index>());
		this.setPages(new ArrayList<Page>());
	}

	/**
	 * Joins ed, title and cover with colons, so ed "12", title "abc" and cover "c.jpg" give
	 * "12:abc:c.jpg". Null fields print as "null".
	 */
	@Override
	public String toString() {
		return ed + ":"	+ this.getTitulo() + ":"+ capaedicao;								
	}
	
	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getEd() {
		return ed;
	}

	public void setEd(String ed) {
		this.ed = ed;
	}

	public String getPeriodicidade() {
		return periodicidade;
	}

	public void setPeriodicidade(String periodicidade) {
		this.periodicidade = periodicidade;
	}

	public long getData() {
		return data;
	}

	public void setData(long data) {
		this.data = data;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getCapaedicao() {
		return capaedicao;
	}

	public void setCapaedicao(String capaedicao) {
		this.capaedicao = capaedicao;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAcesso() {
		return Acesso;
	}

	public void setAcesso(String acesso) {
		Acesso = acesso;
	}

	public String getCd() {
		return cd;
	}

	public void setCd(String cd) {
		this.cd = cd;
	}	
	
	public Integer getIdPublish() {
		return idPublish;
	}

	public void setIdPublish(Integer idPublish) {
		this.idPublish = idPublish;
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getDownloadMax() {
		return downloadMax;
	}

	public void setDownloadMax(int max) {
		this.downloadMax = max;
	}

	public int getDownloadActual() {
		return downloadActual;
	}

	public void setDownloadActual(int actual) {
		this.downloadActual = actual;
	}

	public List<Index> getIndexes() {
		return indexes;
	}

	public void setIndexes(List<Index> indexes) {
		this.indexes = indexes;
	}

	public List<Page> getPages() {
		return pages;
	}

	/**
	 * Stores the given list itself, so later changes by the caller show through getPages.
	 */
	public void setPages(List<Page> pages) {
		this.pages = pages;
	}

	public String getDataDesc() {
		return dataDesc;
	}

	public void setDataDesc(String dataDesc) {
		this.dataDesc = dataDesc;
	}
	
	public String getDataText() {
		return dataText;
	}

	/**
	 * Prefers dataText and falls back to dataDesc when dataText is null or empty. With dataText ""
	 * and dataDesc "xyz" it returns "xyz"; dataDesc may itself be null.
	 */
	public String getDataFormatada(){
		if(dataText==null || dataText.isEmpty())
			return dataDesc;
		else
			return dataText;
	}
	
	public void setDataText(String dataText) {
		this.dataText = dataText;
	}

	public String getLinkshare() {
		return linkshare;
	}

	public void setLinkshare(String linkshare) {
		this.linkshare = linkshare;
	}

	public String getMetatags() {
		return metatags;
	}

	public void setMetatags(String metatags) {
		this.metatags = metatags;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getBuy() {
		return buy;
	}

	public void setBuy(int buy) {
		this.buy = buy;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPricePlay() {
		return pricePlay;
	}

	public void setPricePlay(String pricePlay) {
		this.pricePlay = pricePlay;
	}

	public int getFavority() {
		return favority;
	}

	public void setFavority(int favority) {
		this.favority = favority;
	}

	public int getLastreadpage() {
		return lastreadpage;
	}

	public void setLastreadpage(int lastreadpage) {
		this.lastreadpage = lastreadpage;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getAdMagSmart() {
		return adMagSmart;
	}

	public void setAdMagSmart(String adMagSmart) {
		this.adMagSmart = adMagSmart;
	}

	public long getDataUpdate() {
		return dataUpdate;
	}

	public void setDataUpdate(long dataUpdate) {
		this.dataUpdate = dataUpdate;
	}

	public long getDataDownload() {
		return dataDownload;
	}

	public void setDataDownload(long dataDownload) {
		this.dataDownload = dataDownload;
	}

	public String getCategorias() {
		return categorias;
	}

	public void setCategorias(String categorias) {
		this.categorias = categorias;
	}
}
