/*
 * Groups the iText objects and byte arrays that belong to one PDF signing operation: the PKCS#7
 * container, a hash, the authenticated attribute bytes, a calendar, the signature appearance and
 * the source file path. It computes nothing itself, and each setter keeps the reference it is
 * given, so the steps that share an instance must agree on who fills each field.
 */
package bravivex.signnet.beans;

import java.util.Calendar;

import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.security.PdfPKCS7;

public class PresignData {
	
	private PdfPKCS7 pdfPkcs7;
	private byte[] hash;
	private byte[] authenticatedAttributeBytes;
	private Calendar calendar;
	private PdfSignatureAppearance appearance;
	private String pdfSourcePath;
	
	public PdfPKCS7 getPdfPkcs7() {
		return pdfPkcs7;
	}
	
	public void setPdfPkcs7(PdfPKCS7 pdfPkcs7) {
		this.pdfPkcs7 = pdfPkcs7;
	}
	
	public byte[] getHash() {
		return hash;
	}
	
	/**
	 * The array is stored as given, not copied, so later changes by the caller show through the
	 * getter.
	 */
	public void setHash(byte[] hash) {
		this.hash = hash;
	}
	
	public byte[] getAuthenticatedAttributeBytes() {
		return authenticatedAttributeBytes;
	}
	
	/**
	 * Stored as given, like the hash, so the caller and this object share one array.
	 */
	public void setAuthenticatedAttributeBytes(byte[] authenticatedAttributeBytes) {
		this.authenticatedAttributeBytes = authenticatedAttributeBytes;
	}
	
	public Calendar getCalendar() {
		return calendar;
	}
	
	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}
	
	public PdfSignatureAppearance getAppearance() {
		return appearance;
	}
	
	public void setAppearance(PdfSignatureAppearance appearance) {
		this.appearance = appearance;
	}
	
	public String getPdfSourcePath() {
		return pdfSourcePath;
	}
	
	public void setPdfSourcePath(String pdfSourcePath) {
		this.pdfSourcePath = pdfSourcePath;
	}
	
	
	
}
