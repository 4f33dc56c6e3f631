/*
 * A remote-support module of type OpenUri that opens a URL sent by the remote side; its
 * initialize, start and stop hooks do nothing and report success.
 */
package com.ixnevan.sdk.screensharing.internal;

class OpenUriCommandHandler extends RemoteSupportModule
{
  public OpenUriCommandHandler()
  {
    super(ModuleType.OpenUri, 1L);
  }

  @Override
  protected boolean onInitialize() {
    return true;
  }

  @Override
  protected boolean onStart() {
    return true;
  }

  @Override
  protected boolean onStop() {
    return true;
  }

  @Override
  public boolean handleRsCommand(RemoteSupportMessage content)
  {
    // The base class gets the first chance at each message. Only RSCmdOpenUri is handled here, and
    // any other type returns false.
    if (!super.handleRsCommand(content))
    {
      boolean isHandled = true;
      switch (content.getRemoteType())
      {
      case RSCmdOpenUri:
        discoverFeatures(content);
        break;
      default:
        isHandled = false;
      }
      return isHandled;
    }
    return true;
  }

  private void discoverFeatures(RemoteSupportMessage content)
  {
    EmptyStringParam param = content.getStringField(RSCommandType.UrlParam.url);
    // A non-positive code returns without opening anything.
    if (param.code <= 0) {
      return;
    }

    HelperFuncs.openUrl(param.payload);
  }
}
