#!/usr/bin/env bash
# Queues a request for Mobile Clinic: its folder (request JSON, APK, UserCerdential.json) under
# $CLINIC_WORK/requests (default work/), the final path under $CLINIC_WORK/final, and its row.
# usage: example/queue.sh REQUEST_ID [APK]   (with no APK, the sample app of example/ is built with aapt)
set -e
cd "$(dirname "$0")/.."
id=$1
work=$(mkdir -p "${CLINIC_WORK:-work}" && cd "${CLINIC_WORK:-work}" && pwd)
folder=$work/requests/$id
mkdir -p "$folder"
if [ -n "$2" ]; then
	cp "$2" "$folder/app.apk"
else
	aapt package -f -M example/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F "$folder/app.apk"
fi
cp example/UserCerdential.json "$folder/"
cat > "$folder/$id.json" <<JSON
{"RequestId": "$id", "FolderPath": "$folder", "Filename": "$id.json", "APKFileName": "app.apk",
 "packageName": "com.melnodex.sample", "LaunchActivity": ".MainActivity", "FinalPath": "$work/final/$id"}
JSON
mysql -uclinic -pclinic mobileclinic -e \
	"INSERT INTO srrequesttable (srRequestId, srReqPath, fileName) VALUES ('$id', '$folder', '$id.json')"
echo "queued $id in $folder"
