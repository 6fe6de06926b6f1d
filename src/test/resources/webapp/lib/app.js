var elnenor = true;
