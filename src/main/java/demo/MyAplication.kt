package demo

import android.app.Application

class MyAplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SDKmanager.instance.setApplication(this)
    }
}
