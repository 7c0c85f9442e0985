var localAsset = 1;
