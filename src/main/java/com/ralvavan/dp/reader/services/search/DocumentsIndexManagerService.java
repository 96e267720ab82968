/*
 * Bound service that builds and deletes search indexes for documents on request from ISearch
 * clients. The first time a path is seen, createIndex parses the document, keeps the result in a
 * map and indexes it with the DocumentsIndexManager built in onCreate. Later requests for the same
 * path skip parsing.
 */
package com.ralvavan.dp.reader.services.search;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralvavan.dp.reader.engine.search.DocumentsIndexManager;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.util.HashMap;

/**
 * Document search service
 * 
 * 
 */
public class DocumentsIndexManagerService extends Service {

	DocumentsIndexManager documentSearch;
	HashMap<String, AVEDocument> _documents = new HashMap<String, AVEDocument>();

	protected ISearch.Stub myRemoteServiceStub = new ISearch.Stub() {
		@Override
		public void createIndex(final String documentPath) throws RemoteException {
			// The map is filled using the parsed document's own path as the key.
			AVEDocument document = _documents.get(documentPath);
			if (document == null) {
				AVEDocumentController documentController = new AVEDocumentController(DocumentsIndexManagerService.this, documentPath);
				documentController.setOnDocumentParsedListener(new AVEDocumentController.OnAVEDocumentParsedListener() {

					@Override
					public void onAVEDocumentParsed(boolean success, AVEDocument document) {
						// A failed parse is dropped silently, and the caller receives no error.
						if (!success || document == null) {
							return;
						}
						_documents.put(document.getDocumentPath(), document);
						documentSearch.createIndex(document);
					}
				});
				documentController.parseDocumentAsync();
			} else {
				documentSearch.createIndex(document);
			}
		}

		@Override
		public void deleteIndex(String documentPath) throws RemoteException {
			documentSearch.deleteIndex(documentPath);
		}
	};

	static {
		// Runs once when the class loads, before any instance exists: 4 * 1024 * 1024 = 4,194,304.
		PdfContainerNewLib.INITIAL_MEMORY = 4 * 1024 * 1024;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myRemoteServiceStub;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onBind, so stub calls find the manager already set.
		documentSearch = new DocumentsIndexManager(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		InputStreamFactory.release();
	}
}
