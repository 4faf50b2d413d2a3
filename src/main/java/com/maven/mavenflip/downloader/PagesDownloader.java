package com.maven.mavenflip.downloader;

import android.content.Context;
import android.os.AsyncTask;

import com.maven.mavenflip.IssueActivity;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;
import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.parser.PagesXmlParser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

//faz o download do xml das páginas, faz o parse e salva páginas e índices no banco.
public class PagesDownloader extends AsyncTask<String, Void, Issue> {

	Context context;
	IssueActivity caller;
	
	String cd, ed;
	Repository datasource;

	public PagesDownloader(IssueActivity caller, Context context, String cd,
			String ed) {
		this.caller = caller;
		this.context = context;
		this.cd = cd;
		this.ed = ed;
	}

	// essa chamada e executada de forma assíncrona
	@Override
	protected Issue doInBackground(String... args) {
		// Stays null if parsing fails, and the stored pages are then left as they are.
		Issue issueDetail = null;

		// try para converter a url em objeto URL
		try {
			// A failed download is only logged; parsing then reads whatever pages file is already
			// cached for this cd and ed.
			URL url = new URL(args[0]);
			// chama o objeto responsável pela conexao
			// abre a conexao
			URLConnection conection = url.openConnection();
			// define o tempo de leitura e conexao
			conection.setReadTimeout(this.context.getResources().getInteger(
					R.integer.readtimeout));
			conection.setConnectTimeout(this.context.getResources().getInteger(
					R.integer.conntimeout));
			// efetua a conexao
			conection.connect();
			// cria um stream para leitura
			InputStream input = new BufferedInputStream(conection.getInputStream());
			// informa o tamanho total em bytes
			conection.getContentLength();
			// define o diretorio e nome do arquivo onde sera salva: first a temporary file, which
			// replaces the cached one only once the whole download is in
			OutputStream output = context.openFileOutput("pages-" + this.cd
					+ "-" + this.ed + ".xml.tmp", 0);

			// Reads in 50 KB chunks; total counts the bytes but is never used.
			byte data[] = new byte[1024 * 50];
			long total = 0;
			int count;
			try {
				// faz a leitura com os devidos incrementos
				while ((count = input.read(data)) != -1) {
					total += count;
					// escreve no arquivo
					output.write(data, 0, count);
				}
				output.flush();
			} finally {
				output.close();
				input.close();
			}
			context.getFileStreamPath("pages-" + this.cd + "-" + this.ed + ".xml.tmp")
					.renameTo(context.getFileStreamPath("pages-" + this.cd + "-" + this.ed + ".xml"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// objeto responsável pela leitura do xml
		try {
			InputStream inputStream = this.context.openFileInput("pages-"
					+ this.cd + "-" + this.ed + ".xml");
			PagesXmlParser pagesXmlParser = new PagesXmlParser();
			issueDetail = pagesXmlParser.parseXml(inputStream);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		if (issueDetail == null) {
			return null;
		}

		// The issue is looked up again by cd and ed, and its database id, not the parsed object's,
		// links the pages and indexes.
		datasource = ((MavenFlipApp) this.context).getDatasourcereadonly();
		Publish pub = datasource.getPublishByCd(cd);
		Issue i = datasource.getIssueByEd(pub.getDbId(), ed);

		// depois que fize o parse, salvar os dados no banco
		datasource.deleteAllPages(i.getDbId());
		datasource.deleteAllIndexs(i.getDbId());
		// insere aqui no banco
		for (Page p : issueDetail.getPages()) {
			p.setIdIssue(i.getDbId());
			// Each page starts as not downloaded (0), so images get fetched again after a refresh.
			p.setDownload(0);
			datasource.createPage(p);
		}

		for (Index ind : issueDetail.getIndexes()) {
			ind.setIdIssue(i.getDbId());
			datasource.createIndex(ind);
		}

		return issueDetail;
	}

	// depois que termina o async
	@Override
	protected void onPostExecute(Issue issue) {

	}
}
