package org.taltanor.optiX.gpu;

import org.jocl.CL;
import org.jocl.cl_device_id;
import org.jocl.cl_platform_id;

/**
 * Classe de test pour vérifier que OpenCL est bien initialisé via JOCL.
 */
public class TestOpenCL {

    /**
     * Only checks that a platform and a device can be obtained. With exceptions enabled, a failing
     * lookup throws instead of printing.
     */
    public static void main(String[] args) {
        // Active les exceptions JOCL
        CL.setExceptionsEnabled(true);

        // Choix de la plateforme OpenCL
        int platformIndex = 0;
        // Both indexes must stay 0, because each array holds a single entry.
        int deviceIndex = 0;

        // Récupérer les plateformes OpenCL
        cl_platform_id[] platforms = new cl_platform_id[1];
        CL.clGetPlatformIDs(platforms.length, platforms, null);

        // Récupérer les dispositifs (GPU ou CPU) correspondant à la plateforme
        cl_device_id[] devices = new cl_device_id[1];
        CL.clGetDeviceIDs(platforms[platformIndex], CL.CL_DEVICE_TYPE_ALL, devices.length, devices, null);

        System.out.println("OpenCL device found: " + devices[deviceIndex]);
    }
}
