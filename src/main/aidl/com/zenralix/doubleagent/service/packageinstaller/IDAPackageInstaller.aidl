package com.zenralix.doubleagent.service.packageinstaller;

interface IDAPackageInstaller {
}
