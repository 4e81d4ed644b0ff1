/*
 * Decides whether a cached file on disk is fresh enough and, if it is not, downloads it again or
 * falls back to an existing copy when there is no internet connection.
 */
package bravivex.signnet.business;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

public class VerifyFile {

    private static Logger log = Logger.getLogger(VerifyFile.class);

    /**
     * Returns true only for an existing file whose age in whole hours, truncated, is below time.
     * For example, with time 12, a file modified 11 h 59 min ago gives 11 and stays. One modified
     * 12 h ago is stale and is deleted, so false always means the file is gone. With time 0, every
     * existing file is stale.
     */
    public static boolean verifyFile(String filePath, long time) {
        boolean verifyFile = false;
        File file = new File(filePath);
        if (file.exists()) {
            long ms = file.lastModified();
            Date d = new Date(ms);
            Date d1 = new Date();
            long diferencia = d1.getTime() - d.getTime();
            double minutos = (double) diferencia / (1000 * 60);
            long horas = (long) (minutos / 60);
            if (horas >= time) {
                log.info("Archivo no actualizado");
                file.delete();
            } else {
                verifyFile = true;
            }
        } else {
            log.info("Archivo no existe");
        }
        return verifyFile;
    }

    /**
     * Returns the path produced by Download.download when online. When offline it returns the
     * expected path only if the file is still there, and null otherwise.
     */
    public static String verifyFileDownload(String url, String ruta, String crlFilenameInDisk, long time) {
        String rutaDescarga = null;
        rutaDescarga = ruta + File.separator + crlFilenameInDisk;
        if (!verifyFile(rutaDescarga, time)) {
            log.info("Descargando  : " + rutaDescarga);
            if (VerifyInternet.isInternetReachable()) {
                log.info("Existe Conexión a Internet");
                rutaDescarga = Download.download(url, ruta, crlFilenameInDisk);
            } else {
                log.info("No existe Conexión a Internet. Ubicar file descargado");
                if (!Download.verifyDirectoryIfFileExist(rutaDescarga)) {
                    log.info("No existe Conexión a Internet. No existe Archivo");
                    rutaDescarga = null;
                }
            }
        }
        return rutaDescarga;
    }
}
