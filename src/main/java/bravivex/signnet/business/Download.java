package bravivex.signnet.business;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class Download {
	private static Logger log = Logger.getLogger(Download.class);

	/**
	 * Descarga un archivo desde una dirección URL.
	 * 
	 * @param resourceUrl
	 *            La dirección URL del archivo
	 * @param targetDirectory
	 *            El directorio local donde se guardara el archivo
	 * @param filename
	 *            El nombre que se con el que se guardara el archivo
	 * @return La ruta del archivo guardado o null en caso de error
	 */
	public static String download(String resourceUrl, String targetDirectory,
			String filename) {
		InputStream is = null;
		FileOutputStream fos = null;
		String rutaArchivo = null;

		try {

			URL url = new URL(resourceUrl);
			URLConnection urlCon;

			urlCon = url.openConnection(ProxySetting.getProxy());

			is = urlCon.getInputStream();
			if (!targetDirectory.endsWith(File.separator))
				targetDirectory += File.separator;
			createDirectoryIfNotExist(targetDirectory);

			rutaArchivo = targetDirectory + filename;

			fos = new FileOutputStream(rutaArchivo);

			byte[] array = new byte[1000]; // Tamaño del bloque de lectura.

			int leido = is.read(array);
			while (leido > 0) {
				fos.write(array, 0, leido);
				leido = is.read(array);
			}

			return rutaArchivo;
		} catch (Exception e) {
			e.printStackTrace();
			log.error("Error exception download", e);
			return null;
		} finally {

			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				log.error("Error al cerrar la secuencia de entrada", e);
			}

			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				log.error("Error al cerrar la secuencia de salida", e);
			}

		}
	}

	public static void createDirectoryIfNotExist(String path) {
		File file = new File(path);
		file.mkdirs();
	}

	public static boolean verifyDirectoryIfFileExist(String path) {
		File file = new File(path);

		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}
}
