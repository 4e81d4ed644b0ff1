package bravivex.signnet.business;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Clase estática que contiene datos genéricos que serán leídos por todas las clases.<p/>
 */
public class Configuration {

    /**
     * Devuelve la carpeta raíz de las operaciones.
     * @return carpeta raíz de las operaciones
     */
    public static String getClientDirectory() {
        return ClientDirectory.getClientDirectory();
    }

    /**
     * Define la carpeta raíz de las operaciones.
     * @param carpetaCliente carpeta raíz de las operaciones
     */
    public static void setClientDirectory(String carpetaCliente) throws FileNotFoundException {

        File file = new File(carpetaCliente);
        if (!file.isDirectory()) {
            throw new FileNotFoundException("La carpeta " + carpetaCliente + " no existe");
        }

        ClientDirectory.setClientDirectory(carpetaCliente);
    }
}
