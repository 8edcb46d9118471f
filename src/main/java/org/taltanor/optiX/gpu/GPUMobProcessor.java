/*
 * Runs an OpenCL kernel over entity positions and velocities in fixed-size batches, then applies
 * the results back to the entities. The constructor builds the whole pipeline once: platform,
 * device, context, queue, the compiled kernel, host arrays and device buffers of equal capacity,
 * and the kernel's seven buffer arguments. Each process call copies a slice of entities into the
 * host arrays, uploads it, runs the kernel, downloads positions and velocities, and teleports each
 * entity. close releases every OpenCL object the constructor created; nothing may be processed
 * after it.
 */
package org.taltanor.optiX.gpu;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.ToIntFunction;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;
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
 * OpenCL-based processor for batched mob movement/physics updates.
 * Keeps all buffers cached to avoid per-tick allocations.
 */
public class GPUMobProcessor implements AutoCloseable {

    private final cl_context context;
    private final cl_command_queue commandQueue;
    private final cl_program program;
    private final cl_kernel kernel;

    /**
     * Capacity of every host array and device buffer; process splits larger lists into slices of
     * at most this many entities.
     */
    private final int maxBatchSize;

    // Device buffers (cached for the lifetime of the processor)
    private final cl_mem posXMem;
    private final cl_mem posYMem;
    private final cl_mem posZMem;
    private final cl_mem velXMem;
    private final cl_mem velYMem;
    private final cl_mem velZMem;
    private final cl_mem stateMem;

    // Host buffers
    private final float[] posX;
    private final float[] posY;
    private final float[] posZ;
    private final float[] velX;
    private final float[] velY;
    private final float[] velZ;
    private final int[] state;

    public GPUMobProcessor(int maxBatchSize) throws Exception {
        CL.setExceptionsEnabled(true);
        // Clamped to at least 1, so a requested size of 0 becomes 1, which keeps the batch loop in
        // process advancing.
        this.maxBatchSize = Math.max(1, maxBatchSize);

        // Select first available platform and device
        cl_platform_id[] platforms = new cl_platform_id[1];
        // Asking for one platform stores only the first one reported; with exceptions enabled, a
        // failing OpenCL call throws instead of returning an error code.
        CL.clGetPlatformIDs(platforms.length, platforms, null);
        cl_platform_id platform = platforms[0];

        cl_device_id[] devices = new cl_device_id[1];
        // CL_DEVICE_TYPE_ALL sets every device-type bit, so the first device of any type is taken.
        CL.clGetDeviceIDs(platform, CL.CL_DEVICE_TYPE_ALL, devices.length, devices, null);
        cl_device_id device = devices[0];

        // Context + queue
        cl_context_properties contextProperties = new cl_context_properties();
        contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM, platform);
        // The context holds only the single chosen device, so all buffers and the queue below live
        // on it.
        context = CL.clCreateContext(contextProperties, 1, new cl_device_id[]{device}, null, null, null);
        // Null properties give a default in-order queue, so the writes, the kernel launch and the
        // reads of one batch run in the order they are enqueued.
        commandQueue = CL.clCreateCommandQueueWithProperties(context, device, null, null);

        // Load kernel source from resources
        String kernelSource = readResourceAsString("/kernels/updateMobs.cl");
        program = CL.clCreateProgramWithSource(context, 1, new String[]{kernelSource}, null, null);
        // Compiles for every device in the context; a compile error in the kernel source surfaces
        // here as an exception.
        CL.clBuildProgram(program, 0, null, null, null, null);
        // The name must match a kernel function defined in the loaded source.
        kernel = CL.clCreateKernel(program, "updateMobs", null);

        // Host arrays
        posX = new float[this.maxBatchSize];
        posY = new float[this.maxBatchSize];
        posZ = new float[this.maxBatchSize];
        velX = new float[this.maxBatchSize];
        velY = new float[this.maxBatchSize];
        velZ = new float[this.maxBatchSize];
        state = new int[this.maxBatchSize];

        // Device buffers
        posXMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * this.maxBatchSize, null, null);
        posYMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * this.maxBatchSize, null, null);
        posZMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * this.maxBatchSize, null, null);
        velXMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * this.maxBatchSize, null, null);
        velYMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * this.maxBatchSize, null, null);
        velZMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_float * this.maxBatchSize, null, null);
        // Same element count as the float buffers but sized with cl_int, matching the int host
        // array.
        stateMem = CL.clCreateBuffer(context, CL.CL_MEM_READ_WRITE, Sizeof.cl_int * this.maxBatchSize, null, null);

        // Set fixed kernel args (buffers)
        int arg = 0;
        // Arguments 0 to 6 are bound once here because the buffers never change; only the work
        // size varies per launch.
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(posXMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(posYMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(posZMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(velXMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(velYMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(velZMem));
        CL.clSetKernelArg(kernel, arg++, Sizeof.cl_mem, Pointer.to(stateMem));
    }

    /**
     * Process a batch of entities on the GPU, writing back to them.
     *
     * @param entities list of entities to process (will be sub-batched if larger than maxBatchSize)
     * @param stateMapper maps entity -> GPU state id
     */
    public void process(List<Entity> entities, ToIntFunction<Entity> stateMapper) {
        // Null or empty input returns before any OpenCL call.
        if (entities == null || entities.isEmpty()) return;

        int total = entities.size();
        for (int offset = 0; offset < total; offset += maxBatchSize) {
            // With maxBatchSize 256 and 600 entities, offsets are 0, 256 and 512 and batch sizes
            // 256, 256 and 88.
            int batch = Math.min(maxBatchSize, total - offset);

            // Populate host arrays
            for (int i = 0; i < batch; i++) {
                Entity e = entities.get(offset + i);
                // Coordinates are narrowed from double to float, so positions far from the origin
                // lose fine precision before the kernel sees them.
                Location loc = e.getLocation();
                posX[i] = (float) loc.getX();
                posY[i] = (float) loc.getY();
                posZ[i] = (float) loc.getZ();

                Vector v = e.getVelocity();
                velX[i] = (float) v.getX();
                velY[i] = (float) v.getY();
                velZ[i] = (float) v.getZ();

                // The mapper's id is sent to the kernel but never read back.
                state[i] = stateMapper.applyAsInt(e);
            }

            // Write to device (only the used portion)
            CL.clEnqueueWriteBuffer(commandQueue, posXMem, true, 0, batch * Sizeof.cl_float, Pointer.to(posX), 0, null, null);
            // Each write is blocking and copies only batch elements, so host arrays may be
            // refilled next iteration and stale tail slots are never uploaded.
            CL.clEnqueueWriteBuffer(commandQueue, posYMem, true, 0, batch * Sizeof.cl_float, Pointer.to(posY), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, posZMem, true, 0, batch * Sizeof.cl_float, Pointer.to(posZ), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, velXMem, true, 0, batch * Sizeof.cl_float, Pointer.to(velX), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, velYMem, true, 0, batch * Sizeof.cl_float, Pointer.to(velY), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, velZMem, true, 0, batch * Sizeof.cl_float, Pointer.to(velZ), 0, null, null);
            CL.clEnqueueWriteBuffer(commandQueue, stateMem, true, 0, batch * Sizeof.cl_int, Pointer.to(state), 0, null, null);

            // Launch kernel
            long[] globalWorkSize = new long[]{batch};
            // One work item per entity; a null local size lets the OpenCL implementation choose
            // the work-group size.
            CL.clEnqueueNDRangeKernel(commandQueue, kernel, 1, null, globalWorkSize, null, 0, null, null);
            // Blocks until the kernel completes, so the reads below see its results.
            CL.clFinish(commandQueue);

            // Read back
            CL.clEnqueueReadBuffer(commandQueue, posXMem, true, 0, batch * Sizeof.cl_float, Pointer.to(posX), 0, null, null);
            // Only positions and velocities are downloaded; the state buffer is input only.
            CL.clEnqueueReadBuffer(commandQueue, posYMem, true, 0, batch * Sizeof.cl_float, Pointer.to(posY), 0, null, null);
            CL.clEnqueueReadBuffer(commandQueue, posZMem, true, 0, batch * Sizeof.cl_float, Pointer.to(posZ), 0, null, null);
            CL.clEnqueueReadBuffer(commandQueue, velXMem, true, 0, batch * Sizeof.cl_float, Pointer.to(velX), 0, null, null);
            CL.clEnqueueReadBuffer(commandQueue, velYMem, true, 0, batch * Sizeof.cl_float, Pointer.to(velY), 0, null, null);
            CL.clEnqueueReadBuffer(commandQueue, velZMem, true, 0, batch * Sizeof.cl_float, Pointer.to(velZ), 0, null, null);

            // Write back to entities (best-effort)
            for (int i = 0; i < batch; i++) {
                Entity e = entities.get(offset + i);
                Location old = e.getLocation();
                // World, yaw and pitch come from the entity's current location, so only the
                // coordinates change.
                Location to = new Location(old.getWorld(), posX[i], posY[i], posZ[i], old.getYaw(), old.getPitch());
                e.teleport(to);

                Vector newVel = new Vector(velX[i], velY[i], velZ[i]);
                e.setVelocity(newVel);
            }
        }
    }

    @Override
    public void close() {
        // Memory objects and the kernel are released before the program, and the queue before the
        // context that owns them.
        CL.clReleaseMemObject(posXMem);
        CL.clReleaseMemObject(posYMem);
        CL.clReleaseMemObject(posZMem);
        CL.clReleaseMemObject(velXMem);
        CL.clReleaseMemObject(velYMem);
        CL.clReleaseMemObject(velZMem);
        CL.clReleaseMemObject(stateMem);
        CL.clReleaseKernel(kernel);
        CL.clReleaseProgram(program);
        CL.clReleaseCommandQueue(commandQueue);
        CL.clReleaseContext(context);
    }

    private static String readResourceAsString(String resourcePath) throws Exception {
        // The stream is closed on every path, including when reading fails.
        try (InputStream is = GPUMobProcessor.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new IllegalStateException("Resource not found: " + resourcePath);
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // A newline is appended after every line, so the kernel source keeps its line
                    // breaks and always ends with one.
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
        }
    }
}
