package bravivex.signnet.business;

import java.io.File;
import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Date;

import bravivex.signnet.beans.PresignData;
import com.itextpdf.text.DocumentException;

public abstract class SignNetPdf extends SignNet {
	/**
	 * Fecha en la que se realizó la firma
	 */
	protected Date signDate;
	
	public Date getSignDate(){
		return signDate;
	}

	/**
	 * Firma el fichero ubicado en la ruta sourcePath y el
	 * fichero firmado es guardado en la ruta destinationPath
	 * @param sourcePath - Ruta física del fichero origen
	 * @param destinationPath - Ruta física del fichero donde se guardará el fichero firmado
	 */
	public abstract void sign(String sourcePath, String destinationPath);

	/**
	 * Firma un flujo de datos y devuelve el creado.
	 * @param dataToSign flujo de datos a firmar.
	 */
	public abstract byte[] sign(byte... dataToSign);

	/**
	 * Realiza lo primeros pasos del proceso de firma para pdfs, el cual sus resultados serán
	 * enviados para ser firmados luego de este proceso. Se debe hacer uso del método <code>postSign</code>
	 * para terminar el proceso de firma.
	 * @param chain cadena de certificados necesarios.
	 * @param sourcePath la ruta física donde se ubica el archivo al cual le será colocada la firma electrónica y
	 * que no tiene colocada todavía la firma electrónica.
	 * @return {@link PresignData}
	 * @throws Exception
	 */
	public abstract PresignData preSign(Certificate[] chain, String sourcePath) throws Exception;

	/**
	 * Realiza los últimos pasos del proceso de firma para pdfs, el cual sus resultados serán
	 * terminados de firmar luego de este proceso. Se debe hacer uso del método <code>preSign</code>
	 * para iniciar el proceso de firma.
	 * @param getDataToSign {@link PresignData}
	 * @param signatureToBeAdded Firma electrónica que será colocada al provinente de la firma del hash.
	 * @see SignNetInvisiblePdf#postSign(PresignData, byte[])
	 * @throws IOException
	 * @throws DocumentException
	 * @throws SignatureException
	 */
	public abstract void postSign(PresignData getDataToSign,byte[] signatureToBeAdded) throws IOException, SignatureException, DocumentException;

	
    protected int getBufferSize(String archivoConsulta){

        File file = new File(archivoConsulta);
        long longitud = file.length();

         if (longitud < 10485760)  // 10 MB    (1 MB  = 1024 * 1024  = 1048576)
            return (2048);

         if (longitud < 52428800)  // 50 MB   (50 MB  = 1024 * 1024 * 50 = 52428800)
            return (131072);
         
         if (longitud < 104857600)  // 100 MB   (100 MB  = 1024 * 1024 * 100 = 104857600)
            return (262144);
         
        if (longitud < 524288000)  // 500 MB   (500 MB  = 1024 * 1024 * 500  = 524288000)
            return (524288);
        
         return (1048576);
    }	
	
}
