__kernel void updateMobs(__global float* posX, __global float* posY, __global float* posZ,
                         __global float* velX, __global float* velY, __global float* velZ,
                         __global int* state) {
    int i = get_global_id(0);
    if (state[i] != 0) {
        posX[i] += velX[i];
        posY[i] += velY[i];
        posZ[i] += velZ[i];
    }
}
