/*
 * Shows the terms document: on creation it inflates a layout holding a PDF viewer and loads the
 * bundled asset tcnew.pdf with a page spacing of 5.
 */
package com.velnevik.artmansion.currencyconverterpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

public class terms extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        PDFView pdfView= findViewById(R.id.pdfView);
        pdfView.fromAsset("tcnew.pdf").spacing(5).load();
    }
}
