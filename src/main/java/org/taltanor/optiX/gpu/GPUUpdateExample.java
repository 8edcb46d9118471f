/*
 * Runs one update pass of an OpenCL kernel over 512 mob records, then prints the resulting
 * positions. Each record is spread over separate host arrays for position, velocity and state. The
 * code takes the first platform and its first device, then builds the kernel source loaded from
 * the classpath. It allocates seven device buffers sized for one batch, not the whole set. The
 * loop then handles 128 records at a time: it copies the slice into those same buffers, runs the
 * kernel, blocks until it finishes and copies the float arrays back in place.
 */
package org.taltanor.optiX.gpu;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_platform_id;
import org.jocl.cl_program;

/**
 * Exemple d'intégration minimal:
 *  - charge le kernel (resource /kernels/updateMobs.cl)
 *  - crée les buffers
 *  - envoie les données par lots
 *  - exécute le kernel
 *  - récupère les résultats
 *
 * NOTE: gestion d'erreurs réduite pour lisibilité.
 */
public class GPUUpdateExample {

    public static void main(String[] args) throws Exception {
        // With exceptions enabled, JOCL throws a CLException on any failing status, so none of the
        // calls below check their return codes.
        CL.setExceptionsEnabled(true);

        // Par exemple: 512 mobs
        final int numMobs = 512;
        // VRAM limit proxy — tune selon ta carte
        final int batchSize = Math.min(numMobs, 128); // envoie par 128 mobs

        // tableaux côté hôte
        float[] posX = new float[numMobs], posY = new float[numMobs], posZ = new float[numMobs];
        float[] velX = new float[numMobs], velY = new float[numMobs], velZ = new float[numMobs];
        // Record i of every array describes the same mob, so all seven arrays must keep the same
        // length and order.
        int[] state = new int[numMobs];

        // Initialise quelques valeurs
        for (int i = 0; i < numMobs; i++) {
            // Starting positions grow with the index, e.g. mob 4 starts at (4, 0, 2).
            posX[i] = i;
            posY[i] = 0;
            posZ[i] = i * 0.5f;
            velX[i] = 0.1f;
            velY[i] = 0.0f;
            velZ[i] = 0.05f;
            // Every third mob (indices 0, 3, 6, ...) starts in state 1 and the rest in state 0.
            state[i] = (i % 3 == 0) ? 1 : 0;
        }

        // ---- Setup OpenCL context / device / queue ----
        cl_platform_id[] platforms = new cl_platform_id[1];
        // The one-element array limits the query to the first platform reported.
        CL.clGetPlatformIDs(platforms.length, platforms, null);
        cl_platform_id platform = platforms[0];

        cl_device_id[] devices = new cl_device_id[1];
        // CL_DEVICE_TYPE_ALL accepts a GPU, CPU or accelerator alike, and again only the first
        // device is kept.
        CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_ALL, devices.length, devices, null);
        cl_device_id device = devices[0];

        cl_context_properties contextProperties = new cl_context_properties();
        contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM, platform);

        // The context holds only the chosen device, and its platform is pinned by the property
        // list.
        cl_context context = CL.clCreateContext(contextProperties, 1, new cl_device_id[]{device}, null, null, null);
        // With null properties the queue is in-order, so the commands run in the order they are
        // enqueued.
        cl_command_queue commandQueue = CL.clCreateCommandQueueWithProperties(context, device, null, null);

        // ---- Charger source kernel ----
        String kernelSource = readResourceAsString("/kernels/updateMobs.cl");

        cl_program program = CL.clCreateProgramWithSource(context, 1, new String[]{kernelSource}, null, null);
        // The program is built with no options for the context's device, and a compile error
        // surfaces as an exception.
        CL.clBuildProgram(program, 0, null, null, null, null);

        // The name must match a kernel function defined in the loaded source.
        cl_kernel kernel = CL.clCreateKernel(program, "updateMobs", null);

        // ---- create buffers (device) ----
        // create with capacity batchSize
        cl_mem posXMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * batchSize, null, null);
        // Each buffer holds batchSize elements, e.g. 128 floats of 4 bytes = 512 bytes, so a batch
        // never needs more device memory than this.
        cl_mem posYMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * batchSize, null, null);
        cl_mem posZMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * batchSize, null, null);
        cl_mem velXMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * batchSize, null, null);
        cl_mem velYMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * batchSize, null, null);
        cl_mem velZMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * batchSize, null, null);
        cl_mem stateMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_int * batchSize, null, null);

        // set kernel args (buffers are constant for launches but sizes matter)
        int arg = 0;
        // Arguments 0 to 6 must follow the kernel's parameter order: posX, posY, posZ, velX, velY,
        // velZ, state. They are set once because the same buffer objects are reused for every
        // batch.
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(posXMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(posYMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(posZMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(velXMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(velYMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(velZMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(stateMem));

        // process in batches
        for (int offset = 0; offset < numMobs; offset += batchSize) {
            // With 512 mobs and batches of 128 this yields four full batches at offsets 0, 128,
            // 256 and 384. For 300 mobs the last batch would have 44 records.
            int current = Math.min(batchSize, numMobs - offset);

            // Wrap host arrays to buffers
            FloatBuffer posXBuf = FloatBuffer.wrap(posX, offset, current);
            // The wrapped views cover indices offset to offset+current-1 of the host arrays and
            // serve both the upload and the readback.
            FloatBuffer posYBuf = FloatBuffer.wrap(posY, offset, current);
            FloatBuffer posZBuf = FloatBuffer.wrap(posZ, offset, current);
            FloatBuffer velXBuf = FloatBuffer.wrap(velX, offset, current);
            FloatBuffer velYBuf = FloatBuffer.wrap(velY, offset, current);
            FloatBuffer velZBuf = FloatBuffer.wrap(velZ, offset, current);
            IntBuffer stateBuf = IntBuffer.wrap(state, offset, current);

            // write to device (offset 0 because we allocated only batch-sized buffers)
            CL.clEnqueueWriteBuffer(commandQueue, posXMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(posXBuf), 0, null, null);
            // Each write is blocking, so it returns only once the host slice has been copied to
            // the device.
            CL.clEnqueueWriteBuffer(commandQueue, posYMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(posYBuf), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, posZMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(posZBuf), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, velXMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(velXBuf), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, velYMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(velYBuf), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, velZMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(velZBuf), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, stateMem, true, 0, Sizeof.cl_int * current, Pointer.toBuffer(stateBuf), 0, null, null);

            // set globalWorkSize = current (1D)
            long[] globalWorkSize = new long[] { current };
            // The one-dimensional range has current work-items, and a null local size leaves the
            // group size to the implementation. Work-item id k works on device slot k, which
            // stands for host index offset+k.
            CL.clEnqueueNDRangeKernel(commandQueue, kernel, 1, null, globalWorkSize, null, 0, null, null);

            // wait
            CL.clFinish(commandQueue);

            // read back results (only first `current` elements)
            CL.clEnqueueReadBuffer(commandQueue, posXMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(posXBuf), 0, null, null);
            // Blocking reads put each batch's results back into its host slice before the next
            // batch overwrites the device buffers.
            CL.clEnqueueReadBuffer(commandQueue, posYMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(posYBuf), 0, null, null);
            CL.clEnqueueReadBuffer(commandQueue, posZMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(posZBuf), 0, null, null);
            CL.clEnqueueReadBuffer(commandQueue, velXMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(velXBuf), 0, null, null);
            CL.clEnqueueReadBuffer(commandQueue, velYMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(velYBuf), 0, null, null);
            CL.clEnqueueReadBuffer(commandQueue, velZMem, true, 0, Sizeof.cl_float * current, Pointer.toBuffer(velZBuf), 0, null, null);
        }

        // print some results
        for (int i = 0; i < numMobs; i++) {
            // This runs after every batch has gone through the kernel, so it prints each mob once
            // with its updated position.
            System.out.printf("Mob %d -> pos=(%.3f, %.3f, %.3f) state=%d\n", i, posX[i], posY[i], posZ[i], state[i]);
        }

        // cleanup
        CL.clReleaseMemObject(posXMem);
        // The buffers are released before the kernel that refers to them, and the context is
        // released last.
        CL.clReleaseMemObject(posYMem);
        CL.clReleaseMemObject(posZMem);
        CL.clReleaseMemObject(velXMem);
        CL.clReleaseMemObject(velYMem);
        CL.clReleaseMemObject(velZMem);
        CL.clReleaseMemObject(stateMem);

        CL.clReleaseKernel(kernel);
        // The program is released after its kernel, and the queue before its context.
        CL.clReleaseProgram(program);
        CL.clReleaseCommandQueue(commandQueue);
        CL.clReleaseContext(context);
    }

    /**
     * The leading slash resolves the path from the classpath root. The text is read as UTF-8 one
     * line at a time, a missing resource raises IllegalStateException, and both streams close on
     * exit.
     */
    private static String readResourceAsString(String resourcePath) throws Exception {
        try (InputStream is = GPUUpdateExample.class.getResourceAsStream(resourcePath)) {
            if (is == null) throw new IllegalStateException("Resource not found: " + resourcePath);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append('\n');
                // Every line, including the last, ends in '\n', whatever line endings the file
                // had.
                return sb.toString();
            }
        }
    }
}
