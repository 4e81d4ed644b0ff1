package bravivex.signnet.business;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import bravivex.signnet.exceptions.InvalidKeyUsageException;

public class SignNetCipher {

	private static Logger log = Logger.getLogger(SignNetCipher.class);

	/**
	 * Método que encripta un archivo usando el algoritmo RSA y el tipo de cifrado PKCS1.
	 * @param fileToEncryptPath ruta del archivo a cifrar.
	 * @param certificateFilePath la ruta donde se encuentra el archivo del certificado digital.
	 * @param encryptedFilePath Es la  ruta absoluta donde se ubicara el archivo cifrado.
	 * @throws Exception excepcion generada por el proceso de cifrado.
	 */
	public static void rsaEncrypt(String fileToEncryptPath, String certificateFilePath, String encryptedFilePath) throws Exception{
		// para la encriptación será usado objeto encrypted
		Cipher rsa;
		log.info("Iniciando proceso de cifrado de archivos...");
		
		//Declaracion de variables...
		FileOutputStream fileOutputStream = null;
		FileInputStream inFile = null;
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		
		try {
			//Obtencion del archivo a cifrar
			inFile = new FileInputStream(fileToEncryptPath);
			// Obtención del certificado público...
			rsa = null;
			fis = new FileInputStream(certificateFilePath);
			bis = new BufferedInputStream(fis);
			
			//Resultado del proceso de encryptado...
			fileOutputStream= new FileOutputStream(encryptedFilePath);
			
			Security.addProvider(new BouncyCastleProvider());
			RSAPublicKey publicKey = null;

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cer = cf.generateCertificate(bis);
			
			log.info("Obteniendo la clave pública a partir del certificado." + certificateFilePath);
			
			publicKey = (RSAPublicKey) cer.getPublicKey();
			
			//Verificar si el certificado tiene habilitado el uso para cifrado de datos.
			
			log.info("Verificando uso del certificado, para ver si está destinado a labores de cifrado");
			
			X509Certificate x509Cer = (X509Certificate) cer;
			boolean[] usage = x509Cer.getKeyUsage();

			//Imprimiendo en consola los valores de las posiciones del array
			log.info("Uso para firma digital: " + usage[0]);
			log.info("Uso No Repudio: " + usage[1]);
			log.info("Uso de cifrado de datos: " + usage[3]);
			log.info("Uso Solo Cifrado: " + usage[7]);
			
			if(usage[3]){
				log.info("Se ha verificado que el uso del certificado es destinado para cifrado de datos...");
				rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
				rsa.init(Cipher.ENCRYPT_MODE, publicKey);
				
				// Proceso de cifrado.
				log.info("Iniciando proceso de cifrado...");
				log.debug(rsa.getBlockSize());
				// creates byte array to hold data
				byte[] readBytes = new byte[rsa.getBlockSize()];
				int readed = 0;
				
				// creates byte array to hold encrypted bytes read from file
				// reads till the end of file
				while((readed = inFile.read(readBytes)) != -1)
				{
					byte[] tmp = rsa.doFinal(copyBytes(readBytes,readed));
					fileOutputStream.write(tmp);
				}
				fileOutputStream.flush();
				log.info("Proceso de cifrado terminado...");
			}else{
				log.info("El uso del certificado no está habilitado para encriptar datos");
				throw new InvalidKeyUsageException("El uso del certificado no está habilitado para encriptar datos");
			}
		} catch(InvalidKeyUsageException e){
			log.error("Error al encriptar los datos.", e);
			throw e;
	    } catch (Exception e) {
	    	log.error("Error", e);
	    	throw new Exception("Error al cifrar el archivo.");
		}finally{
			//cerramos todo lo que se llegó a abrir...
			if (bis != null) bis.close();
			if (fis != null) fis.close();
			if (inFile != null) inFile.close();
			if (fileOutputStream != null) fileOutputStream.close();
		}
	}
	
	/**
	 * Método que desencripta un archivo usando PKCS1 y el algoritmo RSA. &Uacute;nicamente se puede desencriptar con la clave privada.
	 * @param fileToDecryptPath es la ruta del archivo el cual se va a desencriptar la información.
	 * @param decryptedFilePath es la ruta  absoluta del archivo.
	 * @param pfxFilePath es la ruta del archivo PFX/P12 el cual contiene la clave privada y el certificado digital.
	 * @param password es el password asociado al archivo PFX/P12.
	 * @throws Exception excepcion generada por el proceso decifrado.
	 */
	public static void rsaDecrypt(String fileToDecryptPath, String decryptedFilePath, String pfxFilePath, char... password) throws Exception{
		
		Security.addProvider(new BouncyCastleProvider());
		PrivateKey pk = null;
		KeyStore ks = null;
		Certificate[] chain = null;
		try {
			ks = KeyStore.getInstance("pkcs12");
			ks.load(new FileInputStream(pfxFilePath), password);
			String alias = ks.aliases().nextElement();
			chain = ks.getCertificateChain(alias);
			
			X509Certificate x509Cer = (X509Certificate) chain[0];
			pk = (PrivateKey) ks.getKey(alias, password);
			
			Cipher rsa;
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			rsa.init(Cipher.DECRYPT_MODE, pk );
			
			log.debug(pk.getAlgorithm());
			FileInputStream encFile = new FileInputStream(fileToDecryptPath);
			FileOutputStream decrFile = new FileOutputStream(decryptedFilePath);

			int readed = 0;
			log.debug(rsa.getBlockSize());
			// creates byte array 
			byte[] readBytes = new byte[rsa.getBlockSize()];

			// creates byte array to hold encrypted bytes read from file
			// reads till the end of file
			while((readed = encFile.read(readBytes)) != -1)
			{
				byte[] tmp = rsa.doFinal(copyBytes(readBytes, readed));
				decrFile.write( tmp);
			}

			decrFile.flush();
			decrFile.close();
			encFile.close();

		} catch (Exception e) {
			log.error("Error", e);
	    	throw new Exception("Error al decifrar el archivo.");
		}
		
	}
	
	/*
	 * método que ayuda a copiar tanto array cortos o largos.
	 */
	private static byte[] copyBytes(byte[] array, int length)
	{
		byte[] newArr = null;
		if(array.length != length)
		{
			newArr = new byte[length];
			for(int i=0;i<length;i++)
			{
				newArr[i] = array[i];
			}
			return newArr;
		}
		
		newArr = array;
		
		return newArr;
	}
	
}
