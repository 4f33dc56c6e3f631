/*
 * Gives SingletonManager an application manager. Its start installs the remote support, module
 * filter and button bar factories, and its stop resets CachedListHolder. Factory instances come
 * only from createFactory, and each create returns a new manager.
 */
package com.ixnevan.sdk.screensharing.internal;

class SdkInitCallbacks implements SingletonManager.ApplicationManager {

    public static SingletonManager.ManagerFactory createFactory() {
        return new Factory();
    }

    @Override
    public void start() {
        SessionFactoryRegistry.setFactory(new RemoteSupportFactory());
        ModuleConfig.setFactory(new ScreenModuleFilter());
        ButtonBarFactory.setFactory(new ButtonBarFactoryImpl());
    }

    @Override
    public void stop() {
        CachedListHolder.reset();
    }

    static class Factory implements SingletonManager.ManagerFactory {

        private Factory() {
        }

        @Override
        public SingletonManager.ApplicationManager create() {
            return new SdkInitCallbacks();
        }
    }
}
