package com.zenrimex.core.camera

import android.content.Context
import androidx.lifecycle.LifecycleOwner

/**
 * H.264相机系统工厂
 */
class CameraH264Factory {
    
    companion object {
        /**
         * 创建H.264相机系统实例
         * @param context Android上下文
         * @param lifecycleOwner 生命周期所有者
         * @param config 相机配置
         * @return H.264相机系统实例
         */
        fun createCameraSystem(
            context: Context,
            lifecycleOwner: LifecycleOwner,
            config: CameraManager.CameraConfig = CameraManager.CameraConfig()
        ): CameraH264System {
            // Returns a new system on every call, with nothing cached; when omitted, config is a
            // freshly built default CameraConfig.
            return CameraH264System(context, lifecycleOwner,config)
        }
    }

}
